/*
 * Opens a coloring window for the given image path and fill algorithms, built on the Swing event
 * thread.
 */
package mitarix.opjj.statespace.coloring;

import java.util.List;

import javax.swing.SwingUtilities;

public class FillApp {

	public final static String OWL = "internal::owl.gif";
	public final static String ROSE = "internal::rose.gif";

	public static void run(String imagePath, List<FillAlgorithm> fillAlgorithms) {
		// Swing frames must be created on the event dispatch thread, so run returns before the
		// window appears.
		SwingUtilities.invokeLater(() -> {
			new ColoringFrame(imagePath, fillAlgorithms).setVisible(true);
		});
	}

}
