package dialogs;

/**
 * One row of an option-picker dialog: its title, description and the value it stands for.
 */
public class OptionItem {
    public final String title;
    public final String description;
    public final int value;

    public OptionItem(String title, String description, int value) {
        this.title = title;
        this.description = description;
        this.value = value;
    }
}
