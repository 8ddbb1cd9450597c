/*
 * Shows a window with a vertical bar chart of per-algorithm timings in milliseconds. BarStarter
 * switches Swing to the system look and feel, builds and shows the Bar frame, then puts back the
 * previous look and feel. The constructor turns the two parallel arrays into a dataset, then a
 * chart and a content pane, before packing, centring and showing itself.
 */
package core.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;

import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RefineryUtilities;

/**
 * A bar object to represent the performance of the evaluated algorithms 
 * via a bar diagram
 *
 */
public class Bar extends JFrame {

	private static final long serialVersionUID = 8916984472712058210L;

	/**
	 * This is a starter class for this comparison
	 * 
	 *
	 */
	public static class BarStarter{
		
		
		public BarStarter(String[] algo, long[] values,String title){
			LookAndFeel currentLAF = UIManager.getLookAndFeel();
			// Set System L&F
			try {
				// The look and feel is switched before the frame is built so that its components
				// take the system style; setting the old one back afterwards keeps it for later
				// windows.
				UIManager.setLookAndFeel(
						UIManager.getSystemLookAndFeelClassName());
				new Bar(algo, values, title);
				UIManager.setLookAndFeel(currentLAF);
			} 
			catch (Exception e) {
			}
		}
	}


	public Bar(String[] algo, long[] values, String title) {
		super();
		this.setTitle("Performance: " + title);
		CategoryDataset dataset = createDataset(algo,values);
		JFreeChart chart = createChart(dataset);
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(500, 270));
		setContentPane(chartPanel);

		this.pack();
		RefineryUtilities.centerFrameOnScreen(this);
		this.setVisible(true);

	}

	/**
	 * Each algorithm name becomes its own series in one shared empty-named category, so the bars
	 * stand side by side and the legend names them; values[i] belongs to algo[i], so values must
	 * be at least as long as algo.
	 */
	private CategoryDataset createDataset(String[] algo, long[] values) {
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int i = 0;i < algo.length; i++)
			dataset.addValue(values[i],algo[i], "");
		return dataset;
	}


	private JFreeChart createChart(final CategoryDataset dataset) {
		final JFreeChart chart = ChartFactory.createBarChart(
			" ",         // chart title
			"Algorithm",               // domain axis label
			"ms",                  // range axis
			dataset,                  // data
			PlotOrientation.VERTICAL, // orientation
			true,                     // include legend
			true,
			false
			);
		chart.setBackgroundPaint( new Color(0xBBBBDD) );
		CategoryPlot plot = chart.getCategoryPlot();
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		// Integer tick units keep the millisecond axis free of fractional labels.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		
		renderer.setDrawBarOutline(false);
		// set up gradient paints for series...
		final GradientPaint bluePaint = new GradientPaint(
				0.0f, 0.0f,  Color.blue, 
				0.0f, 0.0f, Color.lightGray
		);
		final GradientPaint greenPaint = new GradientPaint(
				0.0f, 0.0f,  Color.green, 
				0.0f, 0.0f, Color.lightGray
		);
		
		// Only the first two series get gradient paints; a third algorithm onward uses the
		// renderer's default paints.
		renderer.setSeriesPaint(0, bluePaint);
		renderer.setSeriesPaint(1, greenPaint);
	
		return chart;
	
    }
	
}
