package unnamed;

/**
 * One text of the text bank, as the bytes the fonts lay out.
 */
public final class Frame {
   public byte[] data;

   public Frame(final byte[] data) {
      this.data = data;
   }

   /**
    * Counts bytes, not characters.
    */
   public final int size() {
      return this.data.length;
   }

   /**
    * Decodes with the platform's default character encoding.
    */
   public final String toString() {
      return new String(this.data);
   }
}
