/*
 * Shows a pie chart of per-algorithm timings, one slice per name with values[i] as its size, in a
 * frame that hides rather than exits when closed. normValues replaces each zero in place with 5
 * and returns the same array, so a zero timing still gets a visible slice; main shows a
 * three-slice sample.
 */
package core.util;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

	public class Pie extends ApplicationFrame {

		private static final long serialVersionUID = -6959821966720355319L;
		/** A demonstration application showing a pie chart. */ 
		public Pie(String algos[],long values[]) {
		super("Performance"); 
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		DefaultPieDataset dataset = new DefaultPieDataset(); 
		// A repeated name overwrites the earlier slice's value instead of adding another slice.
		for(int i = 0; i<algos.length;i++)
			dataset.setValue(algos[i], values[i]);
		
		JFreeChart chart = ChartFactory.createPieChart( 
		    "Performance in ms",  // chart title 
		    dataset,             // data 
		    true,               // include legend 
		    true, 
		    false 
		);

		setContentPane(new ChartPanel(chart));
		this.pack();
		RefineryUtilities.centerFrameOnScreen(this);
		this.setVisible(true);
		}
		public static long[] normValues(long []values){
			for(int i = 0;i<values.length;i++)
				if(values[i] == 0)
					values[i] = 5l;
			return values;
		}

		public static void main(String[] args) {

		String[] allgos = {"first", "second", "third"};

		long[] values = {1,2,3};
			new Pie(allgos,values);
		}
		}
