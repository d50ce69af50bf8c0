/*
 * Checks marker detection: a leading #&, #@ or #% gives types 2, 3 and 4, any other leading #
 * gives 1, and a # that is not at the start gives 0 unless a second # closes it.
 */
package cn.syvilor.messenger.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextMarkerParserTest {

  @Test
  public void leadingMarkerGivesItsCommandType() {
    assertEquals(2, TextMarkerParser.detectMarkerType("#&nick"));
    assertEquals(3, TextMarkerParser.detectMarkerType("#@weather beijing"));
    assertEquals(4, TextMarkerParser.detectMarkerType("#%debug"));
    assertEquals(1, TextMarkerParser.detectMarkerType("#smile"));
    assertEquals(0, TextMarkerParser.detectMarkerType("no marker"));
    assertEquals(0, TextMarkerParser.detectMarkerType("a#b"));
  }

  @Test
  public void enclosedMarkerIsFoundBetweenItsHashes() {
    assertEquals(1, TextMarkerParser.detectMarkerType("hi #smile# there"));
    // The positions are the indexes of both hashes of the type 1 marker, 3 and 9 in this text.
    assertArrayEquals(new int[] {3, 9}, TextMarkerParser.findMarkerPositions("hi #smile# there", 1));
  }
}
