package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public Main game;
    public boolean paused;
    public boolean ready;
    public static boolean dialogOpen2;
    public boolean busy2;
    public static Hud camera;
    public static Hero[] heroes;
    public static Vector party;
    public static boolean sceneLoaded;
    public static int fadeDirection;
    public static boolean battleReady;
    public static int selectedIndex;
    public static short panelHeight;
    public static int heroSelection;
    public static byte screenState;
    private byte dialogMode;
    public Sprite[] sprites;
    public boolean animated;
    public int fadeProgress;
    public static String[] textLines;
    public static int textHeight;
    public static int textY;
    public static int textTimer;
    public static boolean showBackdrop;
    public static Image backgroundImage;
    public static boolean autoAdvance;
    public static boolean dialogActive;
    public static String dialogTitle;
    public static int portraitId;
    public static boolean dialogFinished;
    public static String[] messageLines;
    public static char[][] charBuffers;
    public static int textChunkStart;
    public static int textChunkEnd;
    public static boolean hasMoreText;
    public static int cursorLine;
    public static int cursorIndex3;
    public static boolean flashOn;
    public static int highlightColor;
    public static final int screenWidth;
    public static int titleX;
    public static Image portraitImage;
    public static int[] imageIds;
    public static int animFrame2;
    public static int animTimer2;
    public static int frameHeight;
    public static int animOffset;
    public static int frameCount;
    public static int currentFrame;
    public static int animating;
    public static byte displayMode;
    public static byte priceMode;
    public static Equipment[] equipTable;
    public static Stage player;
    public static Skill[] entryDefs;
    public static ForgeInfo[] effectDefs;

    private void paintSprites(Graphics g) {
      if (!this.animated) {
         return;
      } else {
         // Nothing is drawn while the dialog mode or screen state is 28. Otherwise the four
         // sprites are drawn 40 pixels apart, shifted right by fadeProgress, and then each sprite
         // steps its animation.
         if (this.dialogMode != 28) {
            if (screenState == 28) {
               return;
            }

            fillScreen(g, 0);
            g.drawImage(getImage(30), 70, 133, 0);
            this.sprites[0].paint(g, 0 + this.fadeProgress, 280, false, false, false);
            this.sprites[2].paint(g, -40 + this.fadeProgress, 280, false, false, false);
            this.sprites[3].paint(g, -80 + this.fadeProgress, 280, false, false, false);
            this.sprites[1].paint(g, -120 + this.fadeProgress, 280, false, false, false);
            

            for(int i = 0; i < this.sprites.length; ++i) {
               this.sprites[i].update();
            }
         }

      }
    }
    
    private static void showText(String text, boolean backdrop, boolean autoClose, Image image) {
      // Text is wrapped to 230 pixels, splitting at '^'. It starts at y = 320, just below a
      // 320-pixel screen, and scrolls up from there.
      textLines = wrapText(text, font, 230, '^');
      textHeight = textLines.length * lineHeight;
      textY = 320;
      textTimer = 0;
      showBackdrop = backdrop;
      backgroundImage = image;
      autoAdvance = autoClose;
    }

    private static void updateScrollText() {
        textY -= 2;
        int bottom = textY + textHeight;
        // in states 5 and 6 the text loops; otherwise it stops once fully shown
        if (screenState == 6 || screenState == 5)
        {
            if (bottom < 0)
            {
                // The text restarts from the screen bottom once it has scrolled fully off the top.
                textY = 320;
                return;
            }
        }
        else if (bottom < 320) {
        	// Undoing the step freezes the text once its bottom edge is on screen. After that,
        	// textTimer counts frames, and autoAdvance clears the text after about 40 of them.
        	textY += 2;
        	if (autoAdvance && textTimer++ > 40) {
        		clearScrollText();
        	}
        }
    }
    
    /**
     * The backdrop image is released before its reference is dropped. Once textLines is null,
     * drawScrollText cannot run, because it reads textLines.length.
     */
    private static void clearScrollText() {
      textLines = null;
      releaseImage(backgroundImage);
      backgroundImage = null;
    }
    
    private static void drawScrollText(Graphics g) {
      if (showBackdrop) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      if (backgroundImage != null) {
         g.drawImage(backgroundImage, 120, 160, 3);
      }

      for(int line = 0; line < textLines.length; ++line) {
         g.setColor(0);
         g.drawString(textLines[line], 120, line * lineHeight + textY, 17);
      }

    }
    
    private static void showTitle(String title, String name, int portraitIndex) {
    	if(portraitIndex != 0) {
    		// Portrait index 0 means no portrait. Other values are 1-based into imageIds, and
    		// hideTitle uses the same offset to release the portrait.
    		portraitImage = getImage(imageIds[portraitIndex - 1]);
    	}
    	
        for(int i = 0; i < Sprite.instances.length; i++) {
        	if(Sprite.instances[i] != null) {
        		// States of 4 or more are brought back down by 4 on every live sprite when a
        		// dialog opens.
        		if(Sprite.instances[i].getState() >= 4) {
        			Sprite.instances[i].setState(Sprite.instances[i].getState() - 4, true);
        		}
        	}
        }

    	cursorLine = 0;
    	cursorIndex3 = randomInRange(0, 1, 2);
    	flashOn = false;

    	if(portraitImage != null) {
    		frameCount = 6;
    		// The portrait image is a vertical strip of 6 frames, so each frame is a sixth of its
    		// height. Example: 300 pixels tall gives 50-pixel frames.
    		frameHeight = portraitImage.getHeight() / 6;
    		currentFrame = 0;
    		animOffset = 0;
    		animTimer2 = 0;
    		animating = 1;
        }

    	dialogActive = true;
    	dialogFinished = false;;
    	dialogTitle = title;
    	portraitId = portraitIndex;
    	// The title is centred in screenWidth and then moved 5 pixels right.
    	titleX = 5 + (screenWidth - font.stringWidth(title)) / 2;
    	messageLines = new String[3];
    	charBuffers = new char[2][];
    	textChunkStart = 0;
    	textChunkEnd = 0;
    	hasMoreText = false;
    	buildTextParts(name);
    	nextTextChunk();
    	// This needs nextTextChunk to have filled messageLines[2]. An empty third line keeps the
    	// default colour 16776960. Otherwise the text after its first two characters is parsed as
    	// a hex colour, and parseInt throws if it is not valid hex.
    	if(messageLines[2].equals("")) {
    		highlightColor = 16776960;
    	} else {
    		highlightColor = Integer.parseInt(messageLines[2].substring(2, messageLines[2].length()), 16);
    	}

    	resetFlags();
    }
    
    /**
     * This undoes showTitle: it clears dialog state, drops the portrait and releases the portrait
     * image by the same 1-based index.
     */
    private static void hideTitle() {
    	dialogActive = false;
    	dialogFinished = true;
    	dialogTitle = null;
    	portraitImage = null;
    	if(portraitId != 0) {
    		clearImage(imageIds[portraitId - 1]);
    	}

    	messageLines = null;
    	charBuffers =  (char[][])null;
        
    }

    public static final void fillColorRect(Graphics g, int x, int y, int width, int height, int argb) {
    	// Zero or negative sizes draw nothing, which also keeps the buffer allocation from seeing
    	// a bad length.
    	if (width > 0 && height > 0) {
    		int filled;
    			// Fully opaque colours take the plain fillRect path. Fully transparent ones draw
    			// nothing. Only partial alpha pays for the pixel buffer and the drawRGB blend.
    			if ((argb & -16777216) == -16777216) {
    				g.setColor(argb);
    				g.fillRect(x, y, width, height);
    			} else {
    			    if ((argb & -16777216) == 0) {
    			        return;
    				} else {
    				    // translucent: fill the pixel buffer by doubling copies, then blend it
    				    int[] pixels;
    				    (pixels = new int[width * height])[0] = argb;

    				    // Doubling fill: each pass copies the already-filled prefix onto the next
    				    // block, so the array fills in about log2(n) copies. Example: for 10
    				    // pixels the passes copy 1, 2, 4, then the last pass is clamped to 3.
    				    for(filled = 1; filled < pixels.length; filled += filled) {
    				    	int count = filled;
    				    	// The final pass is clamped so the copy never runs past the end of the
    				    	// buffer.
    				    	if (filled + count > pixels.length) {
    				    		count = pixels.length - filled;
    				    	}

    				    	System.arraycopy(pixels, 0, pixels, filled, count);
    				    }

    				    // processAlpha is true, so each pixel is blended with what is already on
    				    // screen rather than overwriting it.
    				    g.drawRGB(pixels, 0, width, x, y, width, height, true);
    				}
    			}
    		}
    }
    
    public static void drawFramedBox(Graphics g, Image corner, int x, int y, int width, int height, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        // A borderColor of -1 skips both outlines: a black outer rectangle and the coloured one
        // inset by a pixel.
        if (borderColor != -1) {
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(borderColor);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        // Each quarter of the corner image is drawn at one corner of the box, selected by the
        // first argument, from 0 to 3.
        drawTileFrame(g, 0, corner, x, y, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
        drawTileFrame(g, 1, corner, x + width - corner.getWidth() / 2, y, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
        drawTileFrame(g, 2, corner, x, y + height - corner.getHeight() / 2, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
        drawTileFrame(g, 3, corner, x + width - corner.getWidth() / 2, y + height - corner.getHeight() / 2, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
    }
    
    /**
     * The list is drawn in six layouts picked by listType. A listType of -1 paints only the
     * background. The clip is reset to the full 240x320 screen at the end.
     */
    public static void drawItemList(Graphics g, int x, int y, int width, int height, int bgColor, int selColor, int selected, Vector items, int count, int listType) {
      int top = y;
      int cursorRow = selected;
      // scroll so the selected row stays within the visible rows of this list type
      if (listType == 2) {
         if (selected > 2) {
            y -= (selected - 2) * lineHeight;
            cursorRow = 2;
         }
      } else if (listType == 5 || listType == 4 || listType == 0) {
         if (selected > 4) {
            y -= (selected - 4) * lineHeight;
            cursorRow = 4;
         }
      } else if (selected > 5) {
         y -= (selected - 5) * lineHeight;
         cursorRow = 5;
      }

      g.setColor(bgColor);
      g.fillRect(x, top, width, height);
      if (listType != -1) {
         g.setColor(selColor);
         g.fillRect(x, top + cursorRow * lineHeight, width, lineHeight);
         g.setColor(bgColor);
         g.fillRect(x + width + 3, top, 3, height);
         g.setColor(selColor);
         // The scrollbar thumb is height / count tall and sits at selected * height / count.
         // Example: height 120, count 6, selected 2 gives a 20-pixel thumb at top + 40. This
         // divides by count, so it needs count > 0.
         g.fillRect(x + width + 3, top + selected * height / count, 3, height / count);
         animFrame2 += 5;

         for(int row = 0; row < count; ++row) {
            // The clip is set again for every row because some cases widen it to the full screen
            // height after drawing.
            g.setClip(x, top, width, height);
            switch(listType) {
            case 0:
               if ((Skill)items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Skill)items.elementAt(row)).name, x, y + row * lineHeight, 0, 16777215);
                  drawOutlinedString(g, String.valueOf(((Skill)items.elementAt(row)).count), x + width - font.stringWidth(String.valueOf(((Skill)items.elementAt(row)).count)), y + row * lineHeight, 0, 16777215);
               }
               break;
            case 1:
               if ((Material)items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Material)items.elementAt(row)).name, x, y + row * lineHeight, 0, 16777215);
                  drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).count), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).count)), y + row * lineHeight, 0, 16777215);
               }

               g.setClip(x, 0, width, 320);
               break;
            case 2:
               if ((Equipment)items.elementAt(row) != null) {
                  for(int slot = 0; slot < equipTable[((Equipment)items.elementAt(row)).defIndex].users.length; ++slot) {
                     // A name in the grey colour below means the selected party hero is not among
                     // this equipment's users. Otherwise the quality picks the colour. This block
                     // repeats once per entry in users, so the row is redrawn that many times.
                     if (containsValue(equipTable[((Equipment)items.elementAt(row)).defIndex].users, ((Hero)party.elementAt(heroSelection)).id) != -1) {
                        switch(equipTable[((Equipment)items.elementAt(row)).defIndex].quality) {
                        case 0:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).defIndex].name, x, y + row * lineHeight, 0, 16777215);
                           break;
                        case 1:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).defIndex].name, x, y + row * lineHeight, 0, 5371477);
                           break;
                        case 2:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).defIndex].name, x, y + row * lineHeight, 0, 3972037);
                           break;
                        case 3:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).defIndex].name, x, y + row * lineHeight, 0, 15152097);
                        }

                        g.drawImage(getImage(71), x + width - 13 - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)) - 5, y + 5 + row * lineHeight, 20);
                        drawNumberText(g, getImage(78), String.valueOf(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)), "0123456789/[", x + width - font.stringWidth(String.valueOf(((Equipment)items.elementAt(row)).level)) - 2, y + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)).length());
                     } else {
                        drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).defIndex].name, x, y + row * lineHeight, 0, 10458517);
                        g.drawImage(getImage(71), x + width - 13 - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)) - 5, y + 5 + row * lineHeight, 20);
                        drawNumberText(g, getImage(78), String.valueOf(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)), "0123456789/[", x + width - font.stringWidth(String.valueOf(((Equipment)items.elementAt(row)).level)), y + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)).length());
                     }
                  }
               }

               g.setClip(x, 0, width, 320);
               break;
            case 3:
               if ((Notice)items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Notice)items.elementAt(row)).title, x, y + row * lineHeight, 0, 16777215);
                  drawOutlinedString(g, ((Notice)items.elementAt(row)).done ? "\u5df2\u5b8c\u6210" : "\u672a\u5b8c\u6210", x + width - font.stringWidth("\u672a\u5b8c\u6210"), y + row * lineHeight, 0, 16777215);
               }
               break;
            case 4:
               if ((Material)items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Material)items.elementAt(row)).name, x, y + row * lineHeight, 0, 16777215);
                  if (screenState == 27) {
                     if (displayMode == 1) {
                        drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).count), x + width / 2 - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).count)), y + row * lineHeight, 0, 16777215);
                        // In state 27 with displayMode 1, the count and a quarter of the price are
                        // shown. Example: price 100 shows 25.
                        drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).price / 4), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).price / 4)), y + row * lineHeight, 0, 16777215);
                     } else if (displayMode == 0) {
                        drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).price), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).price)), y + row * lineHeight, 0, 16777215);
                     }
                  } else {
                     drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).count), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).count)), y + row * lineHeight, 0, 16777215);
                  }
               }

               g.setClip(x, 0, width, 320);
               break;
            case 5:
               if ((Equipment)items.elementAt(row) != null) {
                  drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).defIndex].name, x, y + row * lineHeight, 0, 16777215);
                  if (priceMode == 0) {
                     drawOutlinedString(g, String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].price), x + width - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].price)), y + row * lineHeight, 0, 16777215);
                  } else if (priceMode == 1) {
                     // In priceMode 1 a quarter of the listed price is shown. Integer division
                     // truncates, so price 7 shows 1.
                     drawOutlinedString(g, String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].price / 4), x + width - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].price / 4)), y + row * lineHeight, 0, 16777215);
                  }
               }

               // The level icon is placed after the width of a fixed four-character string, so the
               // level column lines up for all rows whatever the name length.
               g.drawImage(getImage(71), x + font.stringWidth(String.valueOf("\u56db\u4e2a\u6587\u5b57")) + 5, y + 5 + row * lineHeight, 20);
               drawNumberText(g, getImage(78), String.valueOf(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)), "0123456789/[", x + font.stringWidth(String.valueOf("\u56db\u4e2a\u6587\u5b57")) + 5 + 13, y + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(String.valueOf(equipTable[((Equipment)items.elementAt(row)).defIndex].level)).length());
               break;
            case 6:
               if ((ForgeInfo)items.elementAt(row) != null) {
                  drawOutlinedString(g, effectDefs[((ForgeInfo)items.elementAt(row)).defIndex].name, x, y + row * lineHeight, 0, 16777215);
               }
            }

            g.setClip(x, 0, width, 320);
         }

         g.setClip(x, 0, width, 320);
         // description of the selected entry below the list
         switch(listType) {
         case 0:
            // The description reads items.elementAt(selected), so selected must be a valid index.
            // Types 1 and 4 take their text from player.getSelected() instead of the list.
            drawScrollingText(g, entryDefs[((Skill)items.elementAt(selected)).defIndex].description, x + 10, top + height, panelHeight, width);
            break;
         case 1:
            drawScrollingText(g, player.getSelected().description, x + 10, top + height, panelHeight, width);
            break;
         case 2:
            drawScrollingText(g, equipTable[((Equipment)items.elementAt(selected)).defIndex].description, x + 10, top + height, panelHeight, width);
            break;
         case 4:
            drawScrollingText(g, player.getSelected().description, x + 10, top + height, panelHeight, width);
            break;
         case 5:
            drawScrollingText(g, equipTable[((Equipment)items.elementAt(selected)).defIndex].description, x + 10, top + height, panelHeight, width);
            break;
         case 6:
            drawScrollingText(g, effectDefs[((ForgeInfo)items.elementAt(selected)).defIndex].description, x + 10, top + height, panelHeight, width);
         }
      }

      g.setClip(0, 0, 240, 320);
    }
}
