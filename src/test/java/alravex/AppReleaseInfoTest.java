/*
 * Runs AppReleaseInfo.main in text mode and in window mode and checks that each expected release
 * value appears, either in captured standard output or in the title and labels of a showing frame.
 */
package alravex;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.JLabel;

import org.junit.Test;

public class AppReleaseInfoTest
{
  private static final String[] VALUES = {"AlraVex", "TS-3.3.0-SNAPSHOT", String.valueOf(new Date(1523564488195L)), "20180412-2221", "501",
    "jenkins 10.10.8.68", "Example Vendor Ltd.", "office@vendor.example", "http://www.vendor.example"};

  @Test
  public void textPrintsTheDataBlock() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Standard output goes to an in-memory UTF-8 stream and is restored in finally, even when main
    // throws.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      AppReleaseInfo.main(new String[] {"-t"});
    }
    finally
    {
      System.setOut(old);
    }
    assertShows(out.toString("UTF-8"));
    // The expected line has the label: value form that JReleaseInfoViewer.showText prints.
    assertTrue(out.toString("UTF-8").contains("Build Revision: 0"));
  }

  @Test
  public void windowShowsTheDataBlock() throws Exception
  {
    AppReleaseInfo.main(new String[0]);
    Frame frame = null;
    // Polls every 100 ms, at most 100 times (about ten seconds), since the window may appear only
    // later.
    for (int i = 0; i < 100 && frame == null; i++)
    {
      Thread.sleep(100);
      for (Frame f : Frame.getFrames())
      {
        if (f.isShowing())
        {
          frame = f;
        }
      }
    }
    assertTrue("no window", frame != null);
    StringBuilder text = new StringBuilder(frame.getTitle());
    collectLabels(frame, text);
    // dispose sends no window-closing event, so a close operation set on the frame does not run.
    frame.dispose();
    assertShows(text.toString());
  }

  private static void collectLabels(Container container, StringBuilder text)
  {
    for (Component c : container.getComponents())
    {
      // JLabel is itself a Container, so testing it first keeps the walk from descending into
      // labels.
      if (c instanceof JLabel)
      {
        text.append('\n').append(((JLabel) c).getText());
      }
      else if (c instanceof Container)
      {
        collectLabels((Container) c, text);
      }
    }
  }

  private static void assertShows(String text)
  {
    for (String value : VALUES)
    {
      assertTrue(value + " missing from:\n" + text, text.contains(value));
    }
  }
}
