/*
 * Holds a preset category's database id and display name; id -1 marks the root category, which has
 * no table row and is built on demand with a localized name.
 */
package lorvoro.androsdr2.presets;

import lorvoro.androsdr2.R;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;

public class Category implements Comparable<String>
{
	int id; //database id
	public String name;

    public Category() {}

    private Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

	public Category(String newname) {
		// -999 marks a category not yet stored; addOrEditCategory finds no row for it, inserts one
		// and copies the generated id back.
		id = -999;
		name = newname;
	}
	
	private static final ResourcedString DEFAULT_ROOT_CATEGORY_NAME = ResourcedStringBuilder.buildFor(R.string.default_category_name);
    public static Category getRoot() {
        return new Category(-1, DEFAULT_ROOT_CATEGORY_NAME.getText());
    }
	public boolean isRoot() {
		return id==-1;
	}
    public int compareTo(String other) {
        return name.compareTo(other);
    }
}
