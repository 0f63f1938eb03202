/*
 * Runs one scripted story scene with all state held in static fields, so only one scene exists at
 * a time. loadScript reads a binary script into arrays of images, labels, per-language texts, up
 * to three options and two step sequences. startStepsA or startStepsB then begins a sequence; each
 * frame the caller passes elapsed time to updateStepsA, updateStepsB or updateOption, draws with
 * render, and forwards key codes 1001 and 1002 to handleEvent. The byte state selects what is
 * shown: 0 waits for updateStep to load the next image, 1 and 3 show a step of sequence A or B, 2
 * shows an option's text and 4 shows the leave-scene menu.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryPlayer {

    /**
     * Cached by loadScript and used by every layout calculation.
     */
    public static int screenWidth, screenHeight;
    
    // scene state
    public static byte currentIndex, state, previousState;
    
    // timeline
    public static int stepIndex;
    public static byte stepCountA, stepCountB;
    /**
     * Parallel per-step arrays: the image index (below textCount it also selects a text row and
     * label), the relative jump added on key 1001 (0 blocks manual advance), and whether the step
     * advances by itself when its time runs out.
     */
    public static byte[] stepImages, stepJumps, stepImagesB, stepJumpsB;
    public static boolean[] stepFlags, stepFlagsB;
    
    // images, labels, texts
    public static byte imageCount, columnCount, textCount, extraImageCount;
    /**
     * Column within each texts row; it must stay below columnCount.
     */
    public static int languageIndex;
    /**
     * texts is row-major, so row r in language c sits at r * columnCount + c; with 2 columns, row
     * 3 in language 1 is entry 7. The first textCount imagePaths pair with labels, and the extra
     * ones follow.
     */
    public static String[] imagePaths, labels, texts;
    /**
     * Scene label stored by gotoScene when the leave menu opens.
     */
    public static String nextScene;
    
    // options
    public static boolean[] optionEnabled;
    /**
     * Three option slots. An empty option label means the option shows in-scene row optionTargets
     * instead of leaving for the named scene.
     */
    public static byte[] optionTargets;
    public static String[] optionTexts, optionLabels;
    
    // timings
    public static int textWidth, textX;
    /**
     * remainingTime counts a step's display time down. lastScrollTime is the remainingTime at
     * which the last scroll step was applied, and scrollTime is the separate accumulator used by
     * updateOption. textWidth estimates the text at 7 pixels per character, and textX is the
     * scroll position.
     */
    public static long remainingTime, lastScrollTime, scrollTime;
    /**
     * needsInit makes the next updateStep load the step's image; timeUp means the text fits or has
     * scrolled off once.
     */
    public static boolean needsInit, timeUp;
    
    // drawing
    public static Image backgroundImage;
    /**
     * First palette color of the background PNG, used to fill the screen around the image.
     */
    public static int backgroundColor;
    /**
     * Pixel heights of the bottom bar and of the text row above it.
     */
    public static int barHeight = 18, rowHeight = 22;
    /**
     * Evaluated once at class load as 22 / 3 - 2 = 5, so later changes to rowHeight do not move
     * the text.
     */
    public static final int textOffset = rowHeight / 3 - 2;
    /**
     * showBar is written by drawChoiceBar and drawBottomBar and read by drawTextBox to place the
     * row above the bar; done marks the running sequence as finished.
     */
    public static boolean showBar, done;

    // menu
    public static int menuSize, menuIndex;
    public static String[] menuLabels = { " ", " ", " " };
    
    // flags
    public static boolean dirty = false;
    public static boolean overlayDrawn = false;
    /**
     * Only markFinished sets it, and no method here resets it to false.
     */
    public static boolean finished = false;    // set when the menu confirms leaving the scene

  

    /**
     * Reads the option's text in column textIndex from the same row-major layout as texts: option
     * 1 with 3 columns and textIndex 2 reads entry 5.
     */
    public static String getOptionText(int textIndex, int option) {
        return optionTexts[option * columnCount + textIndex];
    }
    
    public static boolean isOptionEnabled(int option) {
        return optionEnabled[option];
    }



    public static void loadScript(final String filePath, int width, int height) {

        // cache screen size
        screenWidth = width;
        screenHeight = height;

        // open data stream
        DataInputStream file = null;
        int startIndex = 0;
        try {
            // A missing resource gives a null stream, so the first read throws and is caught,
            // leaving the fields from any earlier script unchanged.
            file = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(filePath));

            // discard file header
            file.readByte();
            file.readUTF();
            file.readByte();
            file.readBoolean();
            file.readShort();
            file.readShort();
            file.readInt();

            // read scene info
            columnCount = file.readByte();
            imageCount = file.readByte();
            textCount = file.readByte();
            // imageCount must cover textCount plus extraImageCount; otherwise an index exception
            // ends loading inside the try.
            imagePaths = new String[imageCount];
            labels = new String[textCount];
            texts = new String[textCount * columnCount];
            

            // read scene images, labels and texts
            for (startIndex = 0; startIndex < textCount; ++startIndex) {
                imagePaths[startIndex] = file.readUTF();
                labels[startIndex] = file.readUTF();
                for (int i = startIndex * columnCount; i < (startIndex + 1) * columnCount; ++i) {
                    texts[i] = file.readUTF();
                }
            }

            // read extra scene images
            extraImageCount = file.readByte();
            for (startIndex = textCount; startIndex < textCount + extraImageCount; ++startIndex) {
                imagePaths[startIndex] = file.readUTF();
            }

            // read options
            optionTexts = new String[3 * columnCount];
            optionEnabled = new boolean[3];
            optionTargets = new byte[3];
            optionLabels = new String[3];
            // Each option record holds an enabled flag, then a label, then a target byte only when
            // the label is empty, then one text per column. The first disabled option marks the
            // rest disabled and sets startIndex past 3 to end the loop, so no further option
            // records are read; with flags true, false only option 0 has data.
            for (startIndex = 0; startIndex < 3; ++startIndex) {
                optionEnabled[startIndex] = file.readBoolean();
                if (optionEnabled[startIndex]) {
                    optionLabels[startIndex] = file.readUTF();
                    if (optionLabels[startIndex].equals("")) {
                        optionTargets[startIndex] = file.readByte();
                    }
                    for (int i = startIndex * columnCount; i < (startIndex + 1) * columnCount; ++i) {
                        optionTexts[i] = file.readUTF();
                    }
                } else {
                    for (int i = startIndex + 1; i < 3; ++i) {
                        optionEnabled[i] = false;
                    }
                    startIndex = 4;
                }
            }

            // read first step sequence
            stepCountA = file.readByte();
            stepImages = new byte[stepCountA];
            stepJumps = new byte[stepCountA];
            stepFlags = new boolean[stepCountA];
            for (int i = 0; i < stepCountA; ++i) {
                stepImages[i] = file.readByte();
                stepJumps[i] = file.readByte();
                stepFlags[i] = file.readBoolean();
            }

            // read second step sequence
            stepCountB = file.readByte();
            stepImagesB = new byte[stepCountB];
            stepJumpsB = new byte[stepCountB];
            stepFlagsB = new boolean[stepCountB];
            for (int i = 0; i < stepCountB; ++i) {
                stepImagesB[i] = file.readByte();
                stepJumpsB[i] = file.readByte();
                stepFlagsB[i] = file.readBoolean();
            }

            file.close();
            file = null;

        } catch (Exception e) {
        	// nothing to do about it here
        }

        // Runs even after a failed load; with size 2 and index 1, the menu draws menuLabels[1]
        // then menuLabels[2].
        setMenuSize(2);
        setMenuIndex(+1, 0);
    }
    
    /**
     * An empty sequence ends at once. Otherwise state 0 with previousState 1 and needsInit set
     * makes the first updateStepsA load step 0 and then show state 1.
     */
    public static void startStepsA() {
        if (stepCountA == 0) {
        	state = 0;
            done = true;
        }
        else {
            stepIndex = 0;
            done = false;
            resetTimer();
            previousState = 1;
            state = 0;
        }
    }
    
    /**
     * Works like startStepsA for sequence B, returning to state 3.
     */
    public static void startStepsB() {
        if (stepCountB == 0) {
        	state = 0;
            done = true;
        }
        else {
            stepIndex = 0;
            done = false;
            resetTimer();
            previousState = 3;
            state = 0;
        }
    }

    /**
     * Clears the per-frame flags and advances the current step while the sequence runs. Once the
     * sequence is done it drops the reference to the background image.
     */
    public static boolean updateStepsA(long elapsedTime) {
        dirty = false;
        overlayDrawn = false;
        if (!done) {
            updateStep(stepImages[stepIndex], stepFlags[stepIndex], elapsedTime);
        }
        if (done) {
            backgroundImage = null;
        }
        return done;
    }
    
    public static boolean updateStepsB(long elapsedTime) {
        dirty = false;
        overlayDrawn = false;
        if (!done) {
            updateStep(stepImagesB[stepIndex], stepFlagsB[stepIndex], elapsedTime);
        }
        if (done) {
            backgroundImage = null;
        }
        return done;
    }

    /**
     * State 0 draws nothing. In states 1 and 3 the background fills the screen first, and
     * drawChoiceBar sets showBar before drawTextBox reads it. The option view passes jump 1 so the
     * image is centered above both the row and the bar, and it draws its text box before
     * drawBottomBar, so that frame uses the showBar value already set.
     */
    public static void render(Graphics graphics) {

        switch (state) {
            case 1:
                drawBackground(graphics, stepImages[stepIndex], stepJumps[stepIndex]);
                drawChoiceBar(graphics, stepImages[stepIndex], stepJumps[stepIndex]);
                drawTextBox(graphics, stepImages[stepIndex]);
                break;
                
            case 2:
                drawBackground(graphics, currentIndex, (byte) 1);
                drawTextBox(graphics, currentIndex);
                drawBottomBar(graphics);
                break;
                
            case 3:
                drawBackground(graphics, stepImagesB[stepIndex], stepJumpsB[stepIndex]);
                drawChoiceBar(graphics, stepImagesB[stepIndex], stepJumpsB[stepIndex]);
                drawTextBox(graphics, stepImagesB[stepIndex]);
                break;

            case 4:
                drawMenu(graphics);
                break;
        }
    }

    /**
     * Key 1001 advances or dismisses and key 1002 leaves the scene or confirms leaving; other
     * codes and state 0 are ignored.
     */
    public static void handleEvent(int type) {

        switch (state) {
            case 1:
                switch (type) {
                    case 1001:
                        // The jump is relative: stepIndex 2 with jump 3 goes to 5, which ends a
                        // 5-step sequence; otherwise resetTimer makes the next update load the new
                        // step.
                        if (stepJumps[stepIndex] != 0) {
                            previousState = state;
                            state = 0;
                            stepIndex += stepJumps[stepIndex];
                            if (stepIndex >= stepCountA) {
                                done = true;
                            }
                            else {
                                resetTimer();
                            }
                        }

                        break;
                    case 1002:
                        // Only a text row with a non-empty label opens the leave menu.
                        if (stepImages[stepIndex] < textCount && labels[stepImages[stepIndex]].compareTo("") != 0) {
                            gotoScene(labels[stepImages[stepIndex]]);
                        }

                        break;
                }
                break;
            case 3:
                switch (type) {
                    case 1001:
                        if (stepJumpsB[stepIndex] != 0) {
                            previousState = state;
                            state = 0;
                            stepIndex += stepJumpsB[stepIndex];
                            if (stepIndex >= stepCountB) {
                                done = true;
                            }
                            else {
                                resetTimer();
                            }
                        }

                        break;

                    case 1002:
                        if (stepImagesB[stepIndex] < textCount && labels[stepImagesB[stepIndex]].compareTo("") != 0) {
                            gotoScene(labels[stepImagesB[stepIndex]]);
                        }

                        break;
                }
                break;
                
            case 2:
                switch (type) {
                    case 1001:
                        // Returns to the state recorded by selectOption.
                        state = previousState;
                        break;
                    case 1002:
                        break;
                }
                break;

            case 4:
                switch (type) {
                    case 1002:
                        // Confirming sets finished, while 1001 cancels back to the state saved by
                        // gotoScene.
                        markFinished();
                        break;
                    case 1001:
                        state = previousState;
                        break;
                }
                break;
        }
    }

    
    
    public static void setLanguage(int index) {
        languageIndex = index;
    }
    
    public static void setMenuLabels(String labelL0, String labelL1, String labelMiddle) {
        menuLabels[0] = labelL0;
        menuLabels[1] = labelL1;
        menuLabels[2] = labelMiddle;
    }

    private static void setMenuSize(int size) {
        menuSize = size;
    }

    private static void setMenuIndex(int index, int ignored) {
        menuIndex = index;
    }

    /**
     * An empty label opens the option view of row optionTargets[option] and loads its image here;
     * any other label opens the leave menu for the named scene.
     */
    public static void selectOption(int option) {
        if (optionLabels[option].compareTo("") == 0) {
            previousState = state;
            state = 2;
            currentIndex = optionTargets[option];
            resetTimer();
            loadImage(currentIndex);
            // The negative start delays scrolling: updateOption needs 110 time units before the
            // first 2-pixel step.
            scrollTime = -100;
        } else {
            previousState = state;
            gotoScene(optionLabels[option]);
        }
    }


    
    
    /**
     * Scrolls option text 2 pixels per 10 time units and carries the remainder: from 0, 25 units
     * give 2 steps, so textX falls by 4 and 5 units remain. Once the text is fully off screen it
     * restarts at x 2 after the same 110-unit pause. textX only matters when the text is wider
     * than the screen. Returns true once state is 0.
     */
    public static boolean updateOption(long elapsedTime) {
    	dirty = false;
        overlayDrawn = false;
        if (state == 2 && currentIndex < textCount) {
            scrollTime += elapsedTime;
            int scrollSteps = (int) scrollTime / 10;
            long scrollRest = scrollTime % 10;
            if (scrollSteps >= 1) {
            	
                textX -= 2 * scrollSteps;
                scrollTime = scrollRest;
                if (textWidth + textX < 0) {
                    textX = 2;
                    scrollTime = -100;
                }
            }
        }
        
        return state == 0;
    }
    

    
    
    // returns the first PLTE palette entry of a PNG resource as RGB
    private static int readColor(final String imagePath) {
        DataInputStream file = null;
        int result, chunkSize, chunkType;
        
        result = 0;
        try {
            chunkType = 0;
            chunkSize = 0;
            file = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(imagePath));
            // Skips the 8-byte PNG signature. Each pass skips the previous chunk's data plus its
            // 4-byte CRC, then reads the next length and type, until the type is the PLTE tag.
            file.skip(8);
            while (chunkType != 0x504c5445) {
                file.skip(chunkSize);
                chunkSize = file.readInt() + 4;
                chunkType = file.readInt();
            }

            // Packs the first palette entry's three bytes as 0xRRGGBB, so 0x12, 0x34, 0x56 gives
            // 0x123456. A missing resource or a missing palette leaves the result at 0.
            for (int i = 0; i < 3; i++) {
                result <<= 8;
                result += file.readUnsignedByte();
            }

            file.close();
            file = null;
        } catch (Exception e) {
        	// nothing to do about it here
        } finally {
            // Still open when the read failed, such as at the end of an image without a palette.
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    // nothing to do about it here
                }
            }
        }

        return result;
    }

    /**
     * Runs only when an image is loaded: it fills the screen with the palette color, then centers
     * the image in the space above the bars that will show. Example with height 320: a text row
     * with a bar leaves 280, so the center is at 140; an image-only step without a jump uses 160.
     */
    private static void drawBackground(final Graphics graphics, byte imageIndex, byte jump) {
        int imageY;
        
        if (backgroundImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (imageIndex < textCount) {
                if (jump != 0 || labels[imageIndex].compareTo("") != 0) {
                    imageY = screenHeight - (barHeight + rowHeight);
                } else {
                    imageY = screenHeight - rowHeight;
                }
            } else {
                if (jump != 0) {
                    imageY = screenHeight - barHeight;
                } else {
                    imageY = screenHeight;
                }
            }
            imageY /= 2;
            graphics.drawImage(backgroundImage, screenWidth / 2, imageY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    
    /**
     * A failed load keeps the previous image and color. textWidth assumes 7 pixels per character
     * in the current language, so 40 characters give 280; image-only rows leave it unchanged.
     */
    private static void loadImage(byte index) {
        try {
            backgroundImage = Image.createImage("/" + imagePaths[index]);
            backgroundColor = readColor("/" + imagePaths[index]);
            if (index < textCount) {
                textWidth = texts[index * columnCount + languageIndex].length() * 7;
            }
        } catch (Exception e) {
        	// nothing to do about it here
        }
    }

    
    
    /**
     * textX is the x position of scrolling text, moved 2 pixels left per 10 elapsed time
     * units; timeUp becomes true only when text fits or has scrolled off once.
     */
    private static void updateStep(byte imageIndex, boolean flag, long elapsedTime) {        
        // While the leave menu is shown, the timeline is frozen.
        if (state != 4) {
            // On the first call for a step, text steps last 1200 units and start scrolling once
            // lastScrollTime - remainingTime reaches 10, which is 110 units in; image-only steps
            // last 500. Leaving state 0 here makes render show the step.
            if (needsInit) {
                loadImage(imageIndex);
                if (imageIndex < textCount) {
                    remainingTime = 1200;
                    lastScrollTime = 1100;
                } else {
                    remainingTime = 500;
                }

                needsInit = false;
                state = previousState;
            }

            remainingTime -= elapsedTime;
            // Text narrower than the screen is drawn centered and counts as read at once.
            if (imageIndex < textCount && textWidth >= screenWidth) {
            	// Example: lastScrollTime 1100 and remainingTime 1075 give 2 steps and a rest of
            	// 5, so textX falls by 4 and lastScrollTime becomes 1080, carrying the rest into
            	// the next frame.
            	int scrollSteps = (int) (lastScrollTime - remainingTime) / 10;
                long scrollRest = (lastScrollTime - remainingTime) % 10;
                if (scrollSteps >= 1) {
                    textX -= 2 * scrollSteps;
                    // Once the text has fully passed, the step's time expires at once; a step
                    // without the flag restarts the scroll after a 110-unit pause.
                    if (textWidth + textX < 0) {
                        textX = 2;
                        remainingTime = 0;
                        lastScrollTime = -100;
                        timeUp = true;
                    } else {
                        lastScrollTime = remainingTime + scrollRest;
                    }
                }
            } else {
                timeUp = true;
            }

            // Steps without the flag wait for key 1001. Advancing goes through state 0 so the next
            // call loads the next step's image, and passing the end of the running sequence sets
            // done.
            if (flag && timeUp && remainingTime <= 0) {
            	previousState = state;
                state = 0;
                ++stepIndex;
                switch (previousState) {
                    case 1:
                        if (stepIndex >= stepCountA) {
                        	state = 0;
                            done = true;
                        }
                        break;
                    case 3:
                        if (stepIndex >= stepCountB) {
                        	state = 0;
                            done = true;
                        }
                        break;
                }
                resetTimer();
            }
        }
    }
    
    /**
     * Marks the current step for loading by the next update and puts the scroll back at the
     * 2-pixel margin.
     */
    private static void resetTimer() {
        needsInit = true;
        timeUp = false;
        textX = 2;
    }
    


    /**
     * Drawn only for text rows. The row sits above the bar when showBar is set; text narrower than
     * the screen is centered, and wider text starts at textX.
     */
    private static void drawTextBox(Graphics graphics, byte index) {
        int barY;
        
        if (index < textCount) {
            if (showBar) {
                barY = screenHeight - (rowHeight + barHeight);
            } else {
                barY = screenHeight - rowHeight;
            }
            graphics.setClip(0, barY, screenWidth, rowHeight);
            graphics.setColor(0xA7C2C8);
            graphics.fillRect(0, barY, screenWidth, rowHeight);
            graphics.setColor(0x0D1019);
            graphics.drawLine(0, barY, screenWidth, barY);
            graphics.drawLine(0, barY + rowHeight - 1, screenWidth, barY + rowHeight - 1);

            if (textWidth < screenWidth) {
                graphics.drawString(texts[index * columnCount + languageIndex], screenWidth / 2, barY + textOffset, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(texts[index * columnCount + languageIndex], textX, barY + textOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    private static void drawChoiceBar(Graphics graphics, byte imageIndex, byte jump) {
        boolean canRedirect;
        
        canRedirect = (imageIndex < textCount && labels[imageIndex].compareTo("") != 0);
        // The bar appears when the step can advance by key, with a >> hint, or can lead to another
        // scene, which also sets dirty.
        if (jump != 0 || canRedirect) {
            showBar = true;

            int barY = screenHeight - barHeight;
            graphics.setClip(0, barY, screenWidth, barHeight);
            graphics.setColor(0x77150E);
            graphics.fillRect(0, barY, screenWidth, barHeight);

            graphics.setColor(0x0D1019);
            if (jump != 0) {
                graphics.drawString(">>", screenWidth - 2, barY + 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (canRedirect) {
                dirty = true;
            }
        } else {
            showBar = false;
        }
    }

    /**
     * Draws a bar with no text and sets showBar, which drawTextBox reads on the next frame because
     * render draws the text box first.
     */
    private static void drawBottomBar(final Graphics graphics) {
        int barY;

        barY = screenHeight - barHeight;
        showBar = true;
        graphics.setClip(0, barY, screenWidth, barHeight);
        graphics.setColor(0x77150E);
        graphics.fillRect(0, barY, screenWidth, barHeight);
        graphics.setColor(0x0D1019);

        overlayDrawn = true;
    }




    /**
     * Saves the current state so key 1001 can return from the menu.
     */
    private static void gotoScene(final String sceneName) {
    	previousState = state;
        state = 4;
        nextScene = sceneName;
    }
    
    private static void markFinished() {
    	finished = true;
    }
    
    /**
     * Greys the whole screen, then draws a light panel inset by an eighth, 3/4 of the width wide
     * and 3/4 of the height minus half the bar tall; on 240 x 320 it sits at 30, 37 and measures
     * 180 x 231. Its two lines come from menuLabels[menuIndex] and menuLabels[menuSize], 14 and 28
     * pixels below its top.
     */
    private static void drawMenu(Graphics graphics) {
    	int barSpace;
    	
    	barSpace = barHeight;
    	
    	graphics.setClip(0, 0, screenWidth, screenHeight);
    	graphics.setColor(0x5F6166);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.setColor(0xD7E7EA);
        graphics.fillRect(screenWidth / 8, (screenHeight - barSpace) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - barSpace / 2);
        graphics.setColor(0x0D1019);
        graphics.drawRect(screenWidth / 8, (screenHeight - barSpace) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - barSpace / 2 - 1);
        
        graphics.drawString(menuLabels[menuIndex], screenWidth / 2, (screenHeight - barSpace) / 8 + 14, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(menuLabels[menuSize], screenWidth / 2, (screenHeight - barSpace) / 8 + 28, Graphics.TOP | Graphics.HCENTER);
        
        int barY = screenHeight - barHeight;
        graphics.setClip(0, barY, screenWidth, barHeight);
        graphics.setColor(0x77150E);
        graphics.fillRect(0, barY, screenWidth, barHeight);
        graphics.setColor(0x0D1019);

        overlayDrawn = true;
        dirty = true;
    }
}
