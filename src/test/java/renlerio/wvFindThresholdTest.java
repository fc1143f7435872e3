/*
 * Checks the search for the threshold that reaches a target compression ratio. Each finder writes
 * to its own temporary file and holds 64 x 64 planes of a smooth pattern plus a small ripple. The
 * search runs both directly and on a background thread, and the ratio of the best point found is
 * compared with the target.
 */
package renlerio;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The threshold for a target compression ratio.
public class wvFindThresholdTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private wvFindThreshold finder(int planes) throws Exception
  {
    wvFindThreshold finder = new wvFindThreshold(folder.newFile().getPath(), planes, 1, 64, 64,
                                                 2, wvGraylevels.GRAY8BIT);
    for (int plane = 0; plane < planes; plane++)
    {
      int[][] image = new int[64][64];
      for (int y = 0; y < 64; y++)
        for (int x = 0; x < 64; x++)
          image[y][x] = (int)(128 + 100 * Math.sin(0.1 * x + plane) * Math.cos(0.07 * y))
            + (7 * x + 13 * y) % 5;
      finder.setImage(image, plane, 0);
    }
    return finder;
  }

  @Test
  public void findsThresholdForTargetRatio() throws Exception
  {
    wvFindThreshold finder = finder(1);
    finder.findBounds(wvFindThreshold.START_THRESHOLD, 8);
    // The tolerance of 0.16 is 2% of the target 8.
    assertEquals(8, finder.getBestPoint().m_value, 0.16);
    assertNotNull(finder.getMessage());
    // Each search counts only its own evaluations, so later searches on one object still succeed.
    for (int search = 0; search < 10; search++)
      finder.findBounds(wvFindThreshold.START_THRESHOLD, 20);
    // The tolerance of 0.4 is again 2%, this time of 20.
    assertEquals(20, finder.getBestPoint().m_value, 0.4);
  }

  @Test
  public void threadedSearchEndsWithBestPoint() throws Exception
  {
    wvFindThreshold finder = finder(3);
    finder.findBoundsThreaded(wvFindThreshold.START_THRESHOLD, 20);
    // Polls every 100 ms for at most 600 rounds, about 60 seconds.
    for (int wait = 0; wait < 600 && !finder.doneCalculating(); wait++)
      Thread.sleep(100);
    assertTrue(finder.doneCalculating());
    assertFalse(finder.errorOccurred());
    assertEquals(20, finder.getBestPoint().m_value, 0.4);
    assertTrue(finder.getBestPoint().m_threshold > 0);
  }
}
