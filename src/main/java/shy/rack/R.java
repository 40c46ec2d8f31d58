package shy.rack;

/** Resource identifiers used by the rack sources. */
public final class R {
  public static final class attr {}

  public static final class drawable {
    public static final int badge=2130837504;
    public static final int launcher_face=2130837505;
    public static final int music_icon=2130837506;
    public static final int package_mark=2130837507;
    public static final int powered=2130837508;
    public static final int rack=2130837509;
    public static final int rack_shy=2130837510;
    public static final int shydj=2130837511;
    public static final int standby=2130837512;
    public static final int wordmark=2130837513;
  }

  public static final class mipmap {
    public static final int launcher=2130903040;
  }

  public static final class raw {
    public static final int horn=2130968576;
  }
}
