/*
 * Immutable pairing of a label with a size value, where toString returns the label so a UI list
 * shows the text.
 */
package UI;

public class PlotSize {
    int size;
    String displayText;

    public PlotSize(String displayText, int size) {
        this.size = size;
        this.displayText = displayText;
    }

    public int getSize() {
        return size;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
