/*
 * Immutable pairing of a label with an iteration count, where toString returns the label so a UI
 * list shows the text but carries the number.
 */
package UI;

public class PlotIterations {
    int numberOfIterations;
    String displayText;

    public PlotIterations(String displayText, int numberOfIterations) {
        this.numberOfIterations = numberOfIterations;
        this.displayText = displayText;
    }

    public int getNumberOfIterations() {
        return numberOfIterations;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
