package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font. The font art is missing from the project, so the device font draws the texts.
 * Alignment: 0 left, 1 centre, 2 right of x. Each draw returns the y of the next line.
 */
public final class TextFont {
   private static final int[] PALETTE = new int[]{0, 2129151, 12599296};
   public int paletteIndex;
   public int lineHeight;
   public int align = 1;
   public Font font;

   public TextFont() {
      this.setFont(Font.SIZE_SMALL);
   }

   final void setFont(final int size) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
      // lineHeight is set with the font, so every line advance matches the font drawn.
      this.lineHeight = this.font.getHeight();
   }

   // The glyph strip and its layout are the font art; the device font stands in for them.
   public final void drawLabel(final Sprite glyphs, final int paletteIndex, final int align) {
      this.paletteIndex = paletteIndex;
      this.align = align;
   }

   public final int drawText(final Graphics g, final int x, final int y, final int textId) {
      return this.drawString(g, x, y, FrameBank.frames[textId].toString());
   }

   // Draws value as a number of at least digits digits, zero padded.
   public final int drawText(final Graphics g, final int x, final int y, final int value, final int digits) {
      // The sign goes before the padding: -5 with 3 digits gives -005, four characters.
      StringBuffer text = new StringBuffer(String.valueOf(Math.abs(value)));
      while(text.length() < digits) {
         text.insert(0, '0');
      }

      if(value < 0) {
         text.insert(0, '-');
      }

      return this.drawString(g, x, y, text.toString());
   }

   // Draws the one character c.
   public final int drawText(final Graphics g, final int x, final int y, final byte c) {
      return this.drawString(g, x, y, String.valueOf((char)c));
   }

   // Draws a zero-terminated byte string.
   public final int drawText(final Graphics g, final int x, final int y, final byte[] text) {
      int end = 0;
      // Stops at the first zero byte or at the array end, so an array without a zero is drawn
      // whole.
      while(end < text.length && text[end] != 0) {
         ++end;
      }

      return this.drawString(g, x, y, new String(text, 0, end));
   }

   private int drawString(final Graphics g, final int x, final int y, final String text) {
      // With a null Graphics nothing is drawn, but the next y still advances, so layout can be
      // measured.
      if(g != null) {
         g.setFont(this.font);
         // The modulo keeps any non-negative index in the palette; index 4 picks entry 1.
         g.setColor(PALETTE[this.paletteIndex % PALETTE.length]);
         int anchor = this.align == 0 ? Graphics.LEFT : this.align == 2 ? Graphics.RIGHT : Graphics.HCENTER;
         g.drawString(text, x, y, anchor | Graphics.TOP);
      }

      return y + this.lineHeight;
   }

   /**
    * Lays the text out from start in the box (x, y, w, h), wrapping at spaces, and returns the
    * index of the last character laid out, or start - 1 when not even one line fits. A null
    * Graphics only measures.
    */
   public final int drawText(final Graphics g, final int x, final int y, final int w, final int h, final byte[] text, final int start) {
      // Positions in text are used in all as well, which holds only while each byte decodes to one
      // char.
      String all = new String(text);
      // The x passed on is the box's left edge, its right edge or its centre, to match the anchor
      // drawString uses.
      int lineX = this.align == 0 ? x : this.align == 2 ? x + w : x + (w >> 1);
      int lineY = y;
      int pos = start;
      int last = start - 1;

      // A line is laid out only if it fits whole above y + h.
      while(pos < text.length && lineY + this.lineHeight <= y + h) {
         int end = this.lineEnd(all, pos, w);
         int next = end;
         // Spaces and newlines after the break are consumed, so the next line starts on text and
         // last counts them as laid out.
         while(next < text.length && (text[next] == 32 || text[next] == 10)) {
            ++next;
         }

         lineY = this.drawString(g, lineX, lineY, all.substring(pos, end));
         last = next - 1;
         pos = next;
      }

      return last;
   }

   // The end of the line that starts at pos: the last space that fits, or as many characters as
   // fit, but always at least one so that the layout advances.
   private int lineEnd(final String text, final int pos, final int w) {
      int space = -1;
      int end = pos;

      while(end < text.length() && text.charAt(end) != 10) {
         // end > pos lets the first character through even when it alone is wider than w. The
         // width measured includes the character at end.
         if(end > pos && this.font.substringWidth(text, pos, end - pos + 1) > w) {
            // A space at pos itself is not used, since breaking there would give an empty line.
            return space > pos ? space : end;
         }

         if(text.charAt(end) == 32) {
            space = end;
         }

         ++end;
      }

      return end;
   }
}
