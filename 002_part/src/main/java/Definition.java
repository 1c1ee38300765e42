/**
 * Holds one entry's category, size, color and label, with the label taken from the screen by
 * index. Code bytes are widened unsigned, so 0xFF becomes 255, and a null array stays null.
 */
class Definition {
  int color;
  int width;
  int height;
  int index;
  byte category;
  short[] codes;
  String label;

  public Definition(GameScreen screen, int index, byte category, byte color, byte width, byte height, byte[] codes)
  {
    this.category = category;
    this.height = height;
    this.width = width;
    if (codes != null) {
      this.codes = new short[codes.length];
      for (int i = 0; i < codes.length; i++)
        this.codes[i] = ((short)(codes[i] & 0xFF));
    }
    else {
      this.codes = null;
    }this.index = index;
    this.label = screen.getLocalizedString(index);
    this.color = color;
  }
}
