/*
 * Makes a set of views behave like a single-choice group keyed by string values. Each added view
 * gets a click listener that selects its option, deselects and recolours all the others, and
 * notifies the optional listener. getSelectedValue reads back the chosen value.
 */
package screens;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class SelectionGroup {
    private final String defaultValue;
    private final Collection<SelectionOption> options;
    private int selectedBackground = Color.parseColor("#E3F2FD");
    private int normalTextColor = Color.parseColor("#757575");
    private int selectedTextColor = Color.parseColor("#424242");
    private SelectionListener listener;

    /**
     * The default value preselects a matching option as it is added, and is returned when no
     * option is selected.
     */
    public SelectionGroup(String defaultValue) {
        this.defaultValue = defaultValue;
        this.options = new ArrayList<>();
    }

    private void selectOption(SelectionOption chosen) {
        for (SelectionOption option : this.options) {
            option.setSelected(option == chosen);
        }

        if (this.listener != null) {
            this.listener.onSelectionChanged(this);
        }
    }

    public void addOption(View view, String value) {
        SelectionOption option = new SelectionOption(this, view, value);
        // Adding an option never deselects earlier ones, so two options that share the default
        // value both start selected.
        option.setSelected(value.equals(this.defaultValue));
        this.options.add(option);
    }

    /**
     * Returns the first selected option in insertion order, or the default when none is selected,
     * for example before any matching option has been added.
     */
    public String getSelectedValue() {
        for (SelectionOption option : this.options) {
            if (option.isSelected()) {
                return option.value;
            }
        }

        return this.defaultValue;
    }

    /**
     * A value that no option carries changes nothing and fires no event. Matching options are
     * selected in turn, firing the listener once per match, so with duplicate values the last
     * match stays selected.
     */
    public void selectValue(String value) {
        for (SelectionOption option : this.options) {

            if (option.value.equals(value)) {
                this.selectOption(option);
            }
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    interface SelectionListener {
        void onSelectionChanged(SelectionGroup group);
    }

    class SelectionOption {
        final SelectionGroup owner;
        final String value;
        final View view;
        boolean selected;

        private SelectionOption(SelectionGroup selectionGroup, View view, String value) {
            this.owner = selectionGroup;
            this.value = value;
            this.view = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(SelectionOption.this);
                }
            });
        }

        private boolean isSelected() {
            return this.selected;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
            // An unselected view gets colour 0, a fully transparent background. Text colours
            // change only when the view is a TextView.
            this.view.setBackgroundColor(selected ? SelectionGroup.this.selectedBackground : 0);

            if (this.view instanceof TextView) {
                ((TextView) this.view).setTextColor(selected ? SelectionGroup.this.selectedTextColor : SelectionGroup.this.normalTextColor);
            }
        }
    }
}
