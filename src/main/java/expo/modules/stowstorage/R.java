package expo.modules.stowstorage;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}
    public static int stow_update_paths = 2132148238;
  }
}
