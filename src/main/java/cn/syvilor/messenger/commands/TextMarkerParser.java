/*
 * Classifies text by the '#' marker it carries and finds where that marker sits, for subclasses
 * that render marked text. detectMarkerType must run before findMarkerPositions, because it sets
 * the static hasTripleHash flag that the second call reads. That flag is static, so every caller
 * shares it.
 */
package cn.syvilor.messenger.commands;

public abstract class TextMarkerParser {
  /**
   * Only detectMarkerType sets this, and only for input that contains '#'. Input without '#'
   * leaves the value from the previous call.
   */
  static boolean hasTripleHash = false;

  protected boolean active = true;

  public abstract int getType();

  public abstract String render(String input);

  public abstract int getMode();

  public final boolean isActive() {
    return this.active;
  }

  public static int detectMarkerType(String input) {
    int ret = 0;
    if ( input.indexOf("#") >= 0) {
      hasTripleHash = false;
      if (input.matches("(.*)#(.*)#(.*)")) {
        hasTripleHash = true;
      }
      if (hasTripleHash) {
        if ( input.indexOf("#@") < 0) {
          if ( input.indexOf("#&") >= 0)
            ret = 2;
          else
            ret = 1;
        }
      } else if ( input.indexOf("#") > 0) {
        ret = 0;
      } else {
        if ( input.indexOf("#&") >= 0)
          ret = 2;
        else if ( input.indexOf("#@") >= 0)
          ret = 3;
        else if ( input.indexOf("#%") >= 0)
          ret = 4;
        else
          ret = 1;
      }
    }
    return ret;
  }

  public static int[] findMarkerPositions(String input, int type) {
    String markerName = "";
    switch (type) {
      case 1:
        markerName = "#";
        break;
      case 2:
        markerName = "#&";
        break;
      case 3:
        markerName = "#@";
        break;
      case 4:
        markerName = "#%";
    }

    // A type outside 1 to 4 leaves the name empty, so indexOf returns 0. The second slot is the
    // next '#' (char code 35) after the marker, or -1 if there is none, or 0 when hasTripleHash is
    // false. For "a#b#c" and type 1 the result is {1, 3}.
    int markerIndex = input.indexOf(markerName);
    return new int[] { markerIndex, TextMarkerParser.hasTripleHash ? input.indexOf(35, markerIndex + 1) : 0 };
  }

  public static boolean isTripleHashMatched()
  {
    return TextMarkerParser.hasTripleHash;
  }

  // The names CoreControler.processText uses for the members above.
  public static int getType(String input) {
    return detectMarkerType(input);
  }

  public static int[] findMarker(String input, int type) {
    return findMarkerPositions(input, type);
  }

  public static boolean isEnclosed() {
    return isTripleHashMatched();
  }

  public final String execute(String s) {
    return render(s);
  }

  public final boolean isReplaceable() {
    return isActive();
  }

  /** The marker type (1 '#', 2 '#&', 3 '#@', 4 '#%'), as findMarker takes it. */
  public final int getEndMarker() {
    return getType();
  }

  /** The length of the marker in front of the payload. */
  public final int getPrefixLength() {
    return getMode();
  }
}
