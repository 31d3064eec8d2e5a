package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.Main;

/**
 * Main canvas that paints the current screen, stacked menus, overlays and notices, and keeps the
 * two soft keys in step with whatever ends up on top.
 */
public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {
 public static String bannerText;
 public static int contentTop;
 public static String statusText;
 private static int bodyHeight;
 public static int screenWidth;
 public static int screenHeight;
 public static int fontSize;
 public static boolean connected;
 public static SettingsPacket currentScreen2;
 public static SettingsPacket alternateScreen;
 public static Image backgroundImage;
 public static Image iconImage;
 public static String hostName;
 public static String dataPath;
 public static Hashtable imageCache;
 private static Hashtable bitmapCache;
 public static int screenIndex;
 public static Font softKeyFont;
 private static boolean started;
 public static int currentState;
 private static Vector searchTerms;
 // bit flags telling paint() which parts to redraw; Integer.MAX_VALUE redraws everything
 private static int redrawFlags;
 public DisplayManager flowState;
 public MenuList dataStore;
 public GatewayThread commandSender;
 public AlertSettings alertSettings;
 public PrivacySettings bannerPanel;
 public Display display;
 public boolean hasMenu;
 public boolean blinkPhase;
 public MenuView currentForm;
 public MenuView errorDialog;
 public InputHelper batch;
 private InputHelper cameraHelper;
 public ScreenState activeBox;
 public ScreenState bottomBox;
 public Vector dialogStack;
 public Vector errorItems;
 public Vector messageQueue;
 private ProgressTask progressTask;
 private RequestTask optionPanel;
 private Command backCommand2;
 private Command addCommand;
 private Command cancelCommand;
 private Command closeCommand;
 private Command clearCommand;
 private Command editCommand;
 private Command doneCommand;
 private Command activeCommand;
 private Command refreshCommand;
 private Command okCommand;
 private Command altPrevCommand;
 private Command acceptCommand;
 private Command declineCommand;
 private Command editCommand2;
 private Command attachCommand;
 private Command extraCommand;
 private Command altBackCommand;
 private Command joinCommand;
 private Command infoCommand;
 private Command[] softKeys;
 private Vector pendingQueue;
 private boolean needsRefresh;
 private TextBox inputBox;
 private TextBox chatInputBox;
 public static int currentScreen;
 public static Image logoImage;
 public static String logoText;
 private static String chatRoomName;
 public static String logoSubtitle;
 private Hashtable defaultsTable;
 public static ArrowNavigator mediaPlayer;

 /**
  * Returns the top menu, or null when none is open; the stack is locked while read.
  */
 public final ActionMenu getTopDialog() {
  synchronized (dialogStack) {
   if (dialogStack.isEmpty()) {
    return null;
   } else {
    return (ActionMenu) dialogStack.lastElement();
   }
  }
 }


 /**
  * Returns the top overlay, or null when none is shown; the list is locked while read.
  */
 private AlertDialog getTopOverlay() {
  synchronized (errorItems) {
   if (errorItems.isEmpty()) {
    return null;
   } else {
    return (AlertDialog) errorItems.lastElement();
   }
  }
 }


 /**
  * Removes the top menu; an empty stack is left as is.
  */
 private void popDialog() {
  synchronized (dialogStack) {
   if (!dialogStack.isEmpty()) {
    dialogStack.removeElementAt(dialogStack.size() - 1);
   }
  }
 }


 public final void popOverlay() {
  synchronized (errorItems) {
   if (!errorItems.isEmpty()) {
    errorItems.removeElementAt(errorItems.size() - 1);
   }
  }
 }


 public final void clearDialogs() {
  synchronized (dialogStack) {
   dialogStack.removeAllElements();
  }
 }


 /**
  * Sets the value of the first item in the top menu with a matching key; later duplicates and
  * unmatched keys are left unchanged. The stack must not be empty and is read without its lock.
  */
 private void setFieldValue(String key, String value) {
  ActionMenu menu = (ActionMenu) dialogStack.elementAt(dialogStack.size() - 1);
  int size = menu.items.size();

  for (int index = 0; index < size; ++index) {
   if (((ChoiceItem) menu.items.elementAt(index)).key.equals(key)) {
    ((ChoiceItem) menu.items.elementAt(index)).value = value;
    return;
   }
  }

 }


 /**
  * Repaints only the parts selected by redrawFlags and then clears them; the soft key bar and
  * media player are drawn after the labelled block, so an early break still paints them.
  */
 public final void paint(Graphics graphics) {
  paintBody:
  {
   try {
    int contentHeight = 0;
    boolean updateKeys = true;
    Binding binding = null;
    if (this.flowState != null) {
     binding = this.flowState.getBinding(this.flowState.currentIndex);
    }

    if (redrawFlags != 0) {
     // A full redraw sets every bit, so it passes the first clause even though bit 64 is set in
     // it; any other redraw without bit 64 stops list scrolling first.
     if ((redrawFlags == Integer.MAX_VALUE || (redrawFlags & 64) <= 0) && currentState != 10 && this.dataStore != null && this.dataStore.size() > 0) {
      this.dataStore.stopScroll();
      this.dataStore.redrawSelected();
     }

     // a queued notice is shown only while nothing else covers the screen
     if ((!this.messageQueue.isEmpty() || !this.pendingQueue.isEmpty()) && this.activeBox == null && this.bottomBox == null && this.errorItems.isEmpty() && this.dialogStack.isEmpty() && this.display.getCurrent() != this.inputBox && this.display.getCurrent() != this.chatInputBox && (currentState == 10 || currentState == 6 || currentState == 50)) {
      // Queued messages are shown before pending items; only one notice is raised per paint.
      if (!this.messageQueue.isEmpty()) {
       QueuedMessage message = (QueuedMessage) this.messageQueue.firstElement();
       if (message.kind == 2) {
        if (message.stage == 1) {
         if (message.variant == 0) {
          this.showNotice(message.sender, 43, message.text == null ? StringTable.getString(152) : message.text, currentState, 7, -1);
         } else if (message.variant == 1) {
          this.showNotice(message.sender, 43, message.text == null ? StringTable.getString(337) : message.text, currentState, 7, -1);
         }
        }
       } else if (message.kind == 1) {
        if (message.requestType == 1) {
         this.showNotice(message.requestSender, 51, message.requestText == null ? StringTable.getString(241) : message.requestText, currentState, 9, -1);
        } else if (message.requestType == 2) {
         this.showNotice(message.requestSender, 51, message.requestText == null ? StringTable.getString(241) : message.requestText, currentState, 8, -1);
        }
       }

       // The notice now covers the screen, so everything is redrawn on the next pass.
       this.addRedrawFlags(Integer.MAX_VALUE);
      } else if (!this.pendingQueue.isEmpty()) {
       synchronized (this.pendingQueue) {
        this.showNotice(this.currentSettings().getValue((short) 4), currentScreen, StringTable.getString(124), currentState, 5, -1);
       }

       this.addRedrawFlags(Integer.MAX_VALUE);
      }
     }

     // The body is repainted on a full redraw, on bit 2 alone, when none of the overlay bits 4, 8
     // and 16 is set, or whenever a bottom box is present.
     if (redrawFlags == Integer.MAX_VALUE || redrawFlags == 2 || (redrawFlags & 4) <= 0 && (redrawFlags & 16) <= 0 && (redrawFlags & 8) <= 0 || this.bottomBox != null) {
      // Something covers the body and only the body was asked for, so the list stops scrolling and
      // the rest of this pass is skipped, soft key update included.
      if (redrawFlags != Integer.MAX_VALUE && (!this.errorItems.isEmpty() || !this.dialogStack.isEmpty() || this.activeBox != null) && (redrawFlags & 4) == 0 && (redrawFlags & 16) == 0 && (redrawFlags & 8) == 0) {
       if (this.dataStore != null && this.dataStore.size() > 0) {
        this.dataStore.stopScroll();
        this.dataStore.redrawSelected();
       }
       break paintBody;
      }

      // States 10, 6, 50, 55 and 48 are drawn by flowState in the branch further down.
      if (currentState != 10 && currentState != 6 && currentState != 50 && currentState != 55 && currentState != 48) {
       if (currentState == 45) {
        if (this.progressTask.state > 0) {
         this.progressTask.paint(graphics);
         contentHeight = screenHeight;
        }
       } else if (currentState == 47) {
        this.optionPanel.paint(graphics);
        contentHeight = screenHeight;
       } else if (currentState != 7 && currentState != 59 && currentState != 61) {
        // The form is kept while its state matches currentState; it is rebuilt only when the state
        // changes.
        if (this.currentForm != null && this.currentForm.state == currentState) {
         if (this.currentForm == null && currentState == 60) {
          this.clearCommands();
          this.currentForm = new MenuView(StringTable.getString(386), currentState, null, null, logoImage, logoText, logoSubtitle);
         }
        } else {
         switch (currentState) {
          case 1:
           this.currentForm = new MenuView(StringTable.getString(372), currentState, null, this.dataStore.getItems());
           break;
          case 9:
           this.currentForm = new MenuView(StringTable.getString(87), currentState, null, null);
           break;
          case 13:
          case 54:
           this.currentForm = new MenuView(StringTable.getString(86), currentState, null, null);
           break;
          case 14:
           this.currentForm = new MenuView(StringTable.getString(126), currentState, null, null);
           break;
          case 15:
           this.buildForm();
           break;
          case 23:
           this.currentForm = new MenuView(StringTable.getString(158), currentState, null, null);
           break;
          case 30:
           this.currentForm = new MenuView(StringTable.getString(248), currentState, chatRoomName, null, logoImage, logoText, logoSubtitle);
           break;
          case 40:
           this.currentForm = new MenuView(StringTable.getString(262), currentState, null, null);
           break;
          case 41:
           this.currentForm = new MenuView(StringTable.getString(8), currentState, null, null);
           break;
          case 43:
           this.currentForm = new MenuView(StringTable.getString(340), currentState, null, null);
           break;
          case 49:
           this.currentForm = new MenuView(StringTable.getString(341), currentState, null, null);
           break;
          case 52:
           this.currentForm = new MenuView(StringTable.getString(15), currentState, null, this.dataStore.getItems());
           break;
          case 57:
           this.currentForm = new MenuView(StringTable.getString(11), currentState, null, this.dataStore.getItems());
           break;
          case 60:
           this.clearCommands();
           this.currentForm = new MenuView(StringTable.getString(386), currentState, null, null, logoImage, logoText, logoSubtitle);
           break;
          case 62:
           this.currentForm = new MenuView(StringTable.getString(248), currentState, null, null);
           break;
          default:
           break;
         }
        }

        // The error form for state 49 is built on demand and reused while the state stays 49.
        if ((this.errorDialog == null || this.errorDialog.state != currentState) && currentState == 49) {
         this.errorDialog = new MenuView(StringTable.getString(193), currentState, null, null);
        }

        switch (currentState) {
         case 36:
         case 49:
          this.errorDialog.paint(graphics);
          break;
         case 60:
          if (this.currentForm != null) {
           this.currentForm.paint(graphics);
          }
          break;
         default:
          if (this.currentForm != null) {
           this.currentForm.paint(graphics);
          }
          break;
        }

        contentHeight = screenHeight;
       } else {
        inputPane:
        {
         if (currentState == 61) {
          ((InputHelper) null).paintInput(graphics, null, this.defaultsTable.size());
         } else if (currentState == 7) {
          String term;
          // paintInput returns a term only once one has been entered, otherwise null.
          if ((term = this.batch.paintInput(graphics, searchTerms, this.defaultsTable.size())) != null) {
           if (this.findItem(term) == null) {
            StringBuffer buffer = new StringBuffer();
            boolean complete = false;
            if (searchTerms.size() < 5 && !this.containsMessage(term)) {
             int limit;
             // The target count is the helper's limit only when that is below 5 and at least two
             // terms short of 5; otherwise 5. Limit 3 with no terms yet gives 3; limit 3 with 4
             // terms gives 5.
             if (this.batch.getLimit() < 5 && 5 > searchTerms.size() + 1) {
              limit = this.batch.getLimit();
             } else {
              limit = 5;
             }

             searchTerms.addElement(term);
             // Submission fires only when the count hits the target exactly; terms are joined with
             // spaces and the trailing space trimmed, so "a", "b", "c" becomes "a b c".
             if (searchTerms.size() == limit) {
              complete = true;

              for (int index = 0; index < searchTerms.size(); ++index) {
               buffer.append(searchTerms.elementAt(index).toString());
               buffer.append(" ");
              }
             }
            }

            if (complete) {
             this.submitSearch(buffer.toString().trim(), 0);
            }
           }

           // needsRefresh is set under the canvas monitor before notifyAll, so a thread waiting on
           // this canvas sees it when it wakes.
           synchronized (this) {
            try {
             redrawFlags = 2;
             this.needsRefresh = true;
             this.notifyAll();
             this.setSoftKeys(this.attachCommand, this.backCommand2);
             this.activeCommand = this.attachCommand;
            } catch (Exception e1) {
             // A failure here falls through to the common ending below, which sets contentHeight
             // and may keep the soft keys as they are.
             break inputPane;
            }
            // Soft keys were just set for the input screen, so the generic soft key update below
            // is skipped.
            break paintBody;
           }
          }
         } else if (currentState == 59) {
          this.cameraHelper.paintInput(graphics, null, this.defaultsTable.size());
         }
        }

        contentHeight = screenHeight;
        // A partial redraw of an input screen leaves the soft keys untouched.
        if (redrawFlags != Integer.MAX_VALUE) {
         updateKeys = false;
        }
       }
      } else {
       // Bit 1 repaints the flowState frame; when it is the only bit, the pass ends here with
       // flags cleared.
       if ((redrawFlags & 1) > 0) {
        this.flowState.paint(graphics);
        if (redrawFlags == 1) {
         redrawFlags = 0;
         break paintBody;
        }

        // Once the flow reports ready, the busy display is dropped.
        if (this.flowState.ready && this.flowState.busy) {
         this.flowState.busy = false;
        }

        // While busy, the body is framed and blanked and all commands are removed, so no key can
        // act until it finishes.
        if (this.flowState.busy) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         StringTable.drawFrame(graphics, 0, fontSize, 2, screenWidth, screenHeight - fontSize, false, false);
         StringTable.clearArea(graphics, 0, fontSize, screenWidth, screenHeight - fontSize);
         this.clearCommands();
         break paintBody;
        }
       }

       if ((redrawFlags & 2) > 0 || (redrawFlags & 64) > 0 || (redrawFlags & 128) > 0) {
        int viewType;
        if ((viewType = this.flowState.getViewType(this.flowState.currentIndex)) == 1) {
         // Bit 64 on a partial redraw passes true to paintList; a full redraw always passes false.
         if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 64) > 0) {
          contentHeight = this.dataStore.paintList(graphics, true);
         } else {
          contentHeight = this.dataStore.paintList(graphics, false);
         }

         if (redrawFlags != Integer.MAX_VALUE) {
          updateKeys = false;
         }
        } else if (viewType == 2) {
         this.alertSettings.paint(graphics);
         contentHeight = screenHeight;
         if (redrawFlags != Integer.MAX_VALUE) {
          updateKeys = false;
         }
        } else if (viewType == 8) {
         // A refresh is requested only when the panel is empty and the sender does not already
         // report message 713.
         if (this.bannerPanel.getCount() == 0 && !this.commandSender.hasMessage((short) 713)) {
          this.commandSender.sendRefreshRequest();
         }

         this.bannerPanel.paint(graphics);
         contentHeight = screenHeight;
        } else if (viewType != 7 && viewType != 9) {
         this.flowState.getView(this.flowState.currentIndex).paint(graphics);
         contentHeight = screenHeight;
         if (redrawFlags != Integer.MAX_VALUE) {
          updateKeys = false;
         }
        } else {
         // View types 7 and 9 draw the target's overlay beneath a full-screen flowState paint; a
         // binding must exist here.
         PageLoader target = binding.target;
         if (target.overlay != null) {
          target.overlay.draw(graphics);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         this.flowState.paint(graphics);
         if (redrawFlags == 128) {
          updateKeys = false;
         }

         contentHeight = screenHeight;
        }
       }
      }
     }

     int menuLeft = 3;
     // Menus start just below the bottom box when it is shown, otherwise 2 pixels from the top.
     int menuTop = this.bottomBox != null ? this.bottomBox.height + 2 : 2;
     if (this.activeBox != null) {
      synchronized (this.activeBox) {
       // Bit 16 on a partial redraw repaints only the active box and ends the pass with flags
       // cleared.
       if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 16) > 0) {
        this.activeBox.paint(graphics, false);
        redrawFlags = 0;
        break paintBody;
       }

       this.activeBox.paint(graphics, true);
      }
     } else if (!this.errorItems.isEmpty()) {
      synchronized (this.errorItems) {
       if (redrawFlags == Integer.MAX_VALUE) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        StringTable.clearArea(graphics, 0, 0, screenWidth, screenHeight);
       }

       ((AlertDialog) this.errorItems.lastElement()).paint(graphics, 0);
       // Bit 8 on a partial redraw repaints only the top overlay and ends the pass.
       if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 8) > 0) {
        redrawFlags = 0;
        break paintBody;
       }
      }
     } else if (!this.dialogStack.isEmpty()) {
      synchronized (this.dialogStack) {
       int size = this.dialogStack.size();

       // stacked menus are offset; only the topmost is repainted unless everything is redrawn
       for (int index = 0; index < size; ++index) {
        if (index == size - 1) {
         if (redrawFlags == Integer.MAX_VALUE) {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          StringTable.clearArea(graphics, 0, 0, screenWidth, screenHeight);
         }

         ((ActionMenu) this.dialogStack.elementAt(index)).paint(graphics, menuLeft, menuTop);
        } else if (redrawFlags == Integer.MAX_VALUE) {
         ((ActionMenu) this.dialogStack.elementAt(index)).paint(graphics, menuLeft, menuTop);
        }

        // Each deeper menu moves 10 pixels right: the third menu in the stack starts at left 23.
        menuLeft += 10;
       }

       // Bit 4 on a partial redraw keeps the current soft keys.
       if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 4) > 0) {
        updateKeys = false;
       }
      }
     }

     if (this.bottomBox != null) {
      synchronized (this.bottomBox) {
       // The flag is true when the box fits in the room left below the content; with screenHeight
       // 320, fontSize 16 and contentHeight 0 it must be under 302 pixels.
       this.bottomBox.paint(graphics, this.bottomBox.height < screenHeight - fontSize - 2 - contentHeight);
       if (redrawFlags == 16) {
        updateKeys = false;
       }
      }
     }

     // Flags are cleared on every path, so each request is served at most once.
     if (!updateKeys) {
      redrawFlags = 0;
     } else {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Bit 32 alone only repaints the soft key bar, which happens after this block.
      if (redrawFlags == 32) {
       redrawFlags = 0;
      } else {
       ActionMenu topDialog = this.getTopDialog();
       AlertDialog topOverlay = this.getTopOverlay();
       // Soft keys follow what is on top, in this priority: active box, overlay, menu, then the
       // screen state.
       if (this.activeBox != null) {
        // An active box of type 4 keeps the soft keys it already has.
        if (this.activeBox.type != 4) {
         this.setSoftKeys(this.cancelCommand, (Command) null);
         this.activeCommand = this.cancelCommand;
        }
       } else if (topOverlay != null) {
        switch (topOverlay.type) {
         case 1:
          this.setSoftKeys(this.clearCommand, (Command) null);
          this.activeCommand = this.clearCommand;
          break;
         case 2:
          this.setSoftKeys(this.cancelCommand, (Command) null);
          this.activeCommand = this.cancelCommand;
          break;
         case 3:
          this.setSoftKeys(this.clearCommand, this.cancelCommand);
          this.activeCommand = this.clearCommand;
          break;
         case 5:
          this.setSoftKeys(this.okCommand, this.altPrevCommand);
          this.activeCommand = this.okCommand;
          break;
         case 6:
          this.setSoftKeys(this.clearCommand, this.declineCommand);
          this.activeCommand = this.clearCommand;
          break;
         case 7:
          this.setSoftKeys(this.editCommand2, (Command) null);
          this.activeCommand = this.editCommand2;
          break;
         case 8:
          this.setSoftKeys(this.acceptCommand, this.declineCommand);
          this.activeCommand = this.acceptCommand;
          break;
         case 9:
          this.setSoftKeys(this.okCommand, this.altPrevCommand);
          this.activeCommand = this.okCommand;
          break;
         case 10:
          this.setSoftKeys(this.backCommand2, (Command) null);
          this.activeCommand = this.editCommand2;
          break;
         default:
          this.setSoftKeys(this.closeCommand, this.cancelCommand);
          this.activeCommand = this.closeCommand;
          break;
        }
       } else if (topDialog != null) {
        this.setSoftKeys(this.closeCommand, this.cancelCommand);
        this.activeCommand = this.closeCommand;
       } else {
        switch (currentState) {
         case 1:
         case 9:
         case 13:
         case 14:
         case 15:
         case 23:
         case 30:
         case 40:
         case 41:
         case 43:
         case 52:
         case 54:
         case 57:
         case 60:
         case 62:
          // Item types 5 and 10 get Clear as the main key; others get Edit, or Close on type 12
          // items in list states.
          if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 5 && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 10) {
           // In state 9 the item labelled with string 197 offers only Cancel.
           if (currentState == 9 && this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).compareTo(StringTable.getString(197)) == 0) {
            this.setSoftKeys(this.cancelCommand, (Command) null);
            break;
           }

           if (currentState != 57 && currentState != 52 && currentState != 30 && currentState != 1 || this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 12) {
            if (currentState == 15) {
             this.setSoftKeys(this.editCommand, this.doneCommand);
            } else if (currentState == 41) {
             this.setSoftKeys(this.editCommand, (Command) null);
            } else if (currentState == 60) {
             this.setSoftKeys(this.editCommand, this.infoCommand);
            } else {
             this.setSoftKeys(this.editCommand, this.cancelCommand);
            }

            this.activeCommand = this.editCommand;
            break;
           }

           this.setSoftKeys(this.closeCommand, this.cancelCommand);
           this.activeCommand = this.closeCommand;
           break;
          }

          if (currentState == 54) {
           this.setSoftKeys(this.clearCommand, this.doneCommand);
          } else if (currentState == 15) {
           this.setSoftKeys(this.clearCommand, this.doneCommand);
          } else if (currentState == 41) {
           this.setSoftKeys(this.clearCommand, (Command) null);
          } else if (currentState == 60) {
           this.setSoftKeys(this.clearCommand, this.infoCommand);
          } else {
           this.setSoftKeys(this.clearCommand, this.cancelCommand);
          }

          this.activeCommand = this.clearCommand;
          break;
         case 6:
          switch (this.flowState.getViewType(this.flowState.currentIndex)) {
           case 4:
           case 5:
            // During a session the right key returns; for views 4 and 5 not yet joined, view 5
            // offers Join and view 4 only Back.
            if (GatewayThread.sessionActive) {
             if (!this.flowState.getView(this.flowState.currentIndex).joined) {
              if (this.flowState.getViewType(this.flowState.currentIndex) == 4) {
               this.setSoftKeys((Command) null, this.backCommand2);
               this.activeCommand = this.backCommand2;
               break;
              }

              this.setSoftKeys(this.joinCommand, this.backCommand2);
              this.activeCommand = this.joinCommand;
              break;
             }

             this.setSoftKeys(this.addCommand, this.altBackCommand);
             this.activeCommand = this.altBackCommand;
             break;
            }

            this.setSoftKeys(this.addCommand, (Command) null);
            this.activeCommand = this.addCommand;
            break;
           default:
            if (GatewayThread.sessionActive) {
             this.setSoftKeys(this.addCommand, this.altBackCommand);
             this.activeCommand = this.altBackCommand;
             break;
            }

            this.setSoftKeys(this.addCommand, (Command) null);
            this.activeCommand = this.addCommand;
            break;
          }
          break;
         case 7:
         case 61:
          this.setSoftKeys(this.attachCommand, this.backCommand2);
          this.activeCommand = this.attachCommand;
          break;
         case 10:
          this.setSoftKeys(this.addCommand, (Command) null);
          this.activeCommand = this.addCommand;
          break;
         case 36:
          this.setSoftKeys(this.backCommand2, (Command) null);
          break;
         case 45:
          if (this.progressTask.state == 2) {
           this.setSoftKeys(this.clearCommand, this.backCommand2);
           this.activeCommand = this.clearCommand;
           break;
          }

          this.setSoftKeys(this.backCommand2, (Command) null);
          break;
         case 47:
          if (this.optionPanel.state == 0) {
           this.setSoftKeys(this.clearCommand, this.backCommand2);
           this.activeCommand = this.clearCommand;
           break;
          }

          if (this.optionPanel.selection != null) {
           this.setSoftKeys(this.clearCommand, this.cancelCommand);
           this.activeCommand = this.clearCommand;
           break;
          }

          this.setSoftKeys(this.cancelCommand, (Command) null);
          this.activeCommand = this.cancelCommand;
          break;
         case 48:
          // A pending target offers Close and Cancel; the extra key appears only once its history
          // holds more than one entry.
          if (binding.target.pending) {
           this.setSoftKeys(this.closeCommand, this.cancelCommand);
           this.activeCommand = this.closeCommand;
           break;
          }

          if (binding.target.history.size() > 1) {
           this.setSoftKeys(this.addCommand, this.extraCommand);
          } else {
           this.setSoftKeys(this.addCommand, (Command) null);
          }

          this.activeCommand = this.addCommand;
          break;
         case 49:
          this.setSoftKeys(this.clearCommand, this.doneCommand);
          this.activeCommand = this.clearCommand;
          break;
         case 50:
          this.setSoftKeys(this.addCommand, (Command) null);
          this.activeCommand = this.addCommand;
          break;
         case 55:
          if (GatewayThread.sessionActive) {
           this.setSoftKeys(this.addCommand, this.refreshCommand);
          } else {
           this.setSoftKeys(this.addCommand, (Command) null);
          }

          this.activeCommand = this.addCommand;
          break;
         case 59:
          this.setSoftKeys(this.closeCommand, this.backCommand2);
          this.activeCommand = this.closeCommand;
          break;
         default:
          break;
        }
       }

       redrawFlags = 0;
      }
     }
    }
   } catch (Exception e1) {
   }
  }

  // in full screen mode the soft key labels are drawn by the canvas itself
  if (Main.fullScreenFlags[0]) {
   graphics.setFont(softKeyFont);
   // The bar sits at the bottom, one font height plus 2 pixels tall: canvas height 320 with a
   // 14-pixel font puts it at 304.
   int barTop = this.getHeight() - graphics.getFont().getHeight() - 2;
   graphics.setColor(0);
   graphics.fillRoundRect(0, barTop, this.getWidth(), this.getHeight() - barTop, 0, 0);
   graphics.setColor(16777215);
   if (this.softKeys[0] != null) {
    graphics.drawString(" " + this.softKeys[0].getLabel(), 0, barTop, 0);
   }

   if (this.softKeys[1] != null) {
    String label = this.softKeys[1].getLabel();
    // The right label is right-aligned, leaving a space's width of margin.
    graphics.drawString(label, this.getWidth() - graphics.getFont().stringWidth(label + " "), barTop, 0);
   }
  }

  if (Main.fullScreenFlags[1]) {
   mediaPlayer.paint(graphics);
  }

 }


 /**
  * Records the pair of soft keys and installs them as commands only when the pair changed, so an
  * unchanged pair is not removed and re-added on every paint.
  */
 private void setSoftKeys(Command first, Command second) {
  if (this.softKeys[0] != first || this.softKeys[1] != second) {
   this.clearCommands();
   if (first != null) {
    this.addCommand(first);
   }

   if (second != null) {
    this.addCommand(second);
   }

  }

  this.softKeys[0] = first;
  this.softKeys[1] = second;
  // In full screen mode the labels are painted by this canvas, so the commands are removed again
  // and a repaint is requested to show the new labels.
  if (Main.fullScreenFlags[0]) {
   this.repaint();
   this.removeCommand(first);
   this.removeCommand(second);
  }

 }


 /**
  * Forgets the recorded pair without touching installed commands, so the next setSoftKeys sees a
  * change and reinstalls them.
  */
 private void clearSoftKeys() {
  this.softKeys[0] = null;
  this.softKeys[1] = null;
 }
}
