/*
 * Pairs one Plot with an int count of plots done. The constructor and setPlot store the Plot
 * reference as given, so later changes to that Plot show through getPlot.
 */
package dto;

public class PlotDoneBody {

    Plot plot;
    int numberOfPlotsDone;

    public PlotDoneBody(Plot p, int numberOfPlotsDone) {
        this.plot = p;
        this.numberOfPlotsDone = numberOfPlotsDone;
    }

    public Plot getPlot() {
        return plot;
    }

    public void setPlot(Plot p) {
        this.plot = p;
    }

    public int getNumberOfPlotsDone() {
        return numberOfPlotsDone;
    }

    public void setNumberOfPlotsDone(int numberOfPlotsDone) {
        this.numberOfPlotsDone = numberOfPlotsDone;
    }
}
