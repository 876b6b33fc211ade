/*
 * Builds a ReleaseInfo instance from a class by reflection and shows its eleven label-value pairs,
 * either printed to standard output or as a two-column Swing window. Both outputs call getValues
 * afresh, so they show the same rows in the same order.
 */
package alravex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the values of a ReleaseInfo class as text or in a window.
 */
public class JReleaseInfoViewer
{
  private final ReleaseInfo info;

  public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass) throws Exception
  {
    // Needs a no-argument constructor; a reflection failure or an exception from that constructor
    // is thrown from here.
    info = infoClass.getDeclaredConstructor().newInstance();
  }

  private String[][] getValues()
  {
    // A null build date becomes the text null here; other null values print as null in showText.
    return new String[][] {
      {"Project", info.getProject()},
      {"Version", info.getVersion()},
      {"Build Date", String.valueOf(info.getBuildDate())},
      {"Build Time Stamp", info.getBuildTimeStamp()},
      {"Build Number", info.getBuildNumber()},
      {"Build Revision", info.getBuildRevision()},
      {"Build Host", info.getBuildHost()},
      {"Company", info.getCompany()},
      {"Copyright", info.getCopyright()},
      {"Mail", info.getMail()},
      {"Home", info.getHome()}};
  }

  public void showText()
  {
    for (String[] value : getValues())
    {
      System.out.println(value[0] + ": " + value[1]);
    }
  }

  /**
   * Opens the window on the event thread; closing it ends the program.
   */
  public void showInfo()
  {
    SwingUtilities.invokeLater(() ->
    {
      // Zero rows with two columns lets the grid add a row per pair, so each two adds below fill
      // one row.
      JPanel panel = new JPanel(new GridLayout(0, 2, 10, 4));
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      for (String[] value : getValues())
      {
        panel.add(new JLabel(value[0] + ":"));
        panel.add(new JLabel(value[1]));
      }
      JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(panel);
      // pack sizes the frame first, so centring on the screen uses its final size.
      frame.pack();
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }
}
