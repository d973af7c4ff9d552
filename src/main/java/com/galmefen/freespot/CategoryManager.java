/*
 * Ties a button to a panel of category buttons. A click on the button toggles the panel, and each
 * opening rebuilds one button per category read from Db, so later changes to the stored categories
 * show up the next time it opens. A pick hides the panel, stores the category and renames the
 * button through changeCategory, then calls the listener. Code that sets the category itself calls
 * changeCategory directly, and the listener stays silent.
 */
package com.galmefen.freespot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galmefen.freespot.model.Category;

/**
 * A category picker: the button opens the categories view, filled from Db; a pick sets the
 * category and the button's text, closes the view and tells the listener.
 */
public class CategoryManager {

	public interface OnCategoryChangedListener {
		void onCategoryChanged();
	}

	private final Context context;
	private final Button button;
	private final ViewGroup categoriesView;
	private final OnCategoryChangedListener listener;
	/**
	 * Null until a pick or a changeCategory call, and getCategoryId answers 0 until then.
	 */
	private Category category;

	public CategoryManager(Context context, Button button, ViewGroup categoriesView,
			OnCategoryChangedListener listener) {
		this.context = context;
		this.button = button;
		this.categoriesView = categoriesView;
		this.listener = listener;

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CategoryManager.this.categoriesView.getVisibility() == View.VISIBLE) {
					CategoryManager.this.categoriesView.setVisibility(View.GONE);
				} else {
					showCategories();
				}
			}
		});
	}

	private void showCategories() {
		// Clearing first keeps each opening from stacking a second set of buttons under the first.
		categoriesView.removeAllViews();
		for (final Category c : Db.getCategories()) {
			Button item = new Button(context);
			item.setText(c.getName());
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					categoriesView.setVisibility(View.GONE);
					// The category is set before the listener runs, so the listener can read the
					// new pick through getCategory.
					changeCategory(c);
					listener.onCategoryChanged();
				}
			});
			categoriesView.addView(item);
		}
		categoriesView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the category without calling the listener: MainActivity.changeCategory hands a pick on to
	 * every tab through this.
	 */
	public void changeCategory(Category newCategory) {
		category = newCategory;
		// A null or nameless category still replaces the field, but the button keeps its old text.
		if (newCategory != null && !newCategory.getName().isEmpty()) {
			button.setText(newCategory.getName());
		}
	}

	public Category getCategory() {
		return category;
	}

	public int getCategoryId() {
		return category == null ? 0 : category.getId();
	}
}
