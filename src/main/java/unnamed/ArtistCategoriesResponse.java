/*
 * Holds an artist's category list from the API and derives the list of their ids in the same
 * order.
 */
package unnamed;

import com.supapass.kit.database.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * The API's answer listing an artist's categories.
 */
public class ArtistCategoriesResponse {
	List<Category> categories;

	public List<Category> getCategories() {
		return categories;
	}

	public List<Integer> getListOfCategoryIds() {
		// A missing list gives null rather than an empty list; duplicate ids are kept.
		if (categories == null) {
			return null;
		}
		List<Integer> ids = new ArrayList<>();
		for (Category category : categories) {
			ids.add(category.id);
		}
		return ids;
	}
}
