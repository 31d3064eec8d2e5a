package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.Main;

/**
 * Full-screen canvas for the browser UI. Key input is routed by checking, in order, an active
 * input box, any overlay, the dialog stack, and then the current state.
 */
public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {

	public static String timeString;
	public static int serviceWorldStatus;
	public static String css;
	public static int screenWidth;
	public static int screenHeight;
	public static int softKeyHeight;
	public static boolean initialized;
	public static SettingsPacket currentProfile;
	public static SettingsPacket lastProfile;
	public static Image backgroundImage;
	public static Image favouriteIcon;
	public static String voObject;
	public static String optionsString;
	public static Hashtable imageCache;
	public static int selectedTab;
	public static int currentState;
	public static String homeUrl;
	private static int instanceCounter;
	public DisplayManager flowState;
	public MenuList dataStore;
	public GatewayThread commandSender;
	public AlertSettings alertSettings;
	public PrivacySettings bannerPanel;
	public Display display;
	public boolean blinkPhase;
	public MenuView currentForm;
	public MenuView errorDialog;
	private Vector audioTypes;
	public int scrollOffset;
	public int contentHeight;
	public Vector items;
	public Vector contactItems;
	public InputHelper batch;
	private InputHelper cameraHelper;
	public ScreenState activeBox;
	/** The dialogs to be drawn. */
	public Vector dialogStack;
	public Vector errorItems;
	private RequestTask optionPanel;
	private Command backCommand2;
	private Command addCommand;
	private Command closeCommand;
	private Command clearCommand;
	private Command backCommand;
	private Command activeCommand;
	private Command altBackCommand;
	private Command joinCommand;
	private Command[] softKeys;
	private Vector pendingQueue;
	private TextBox textBox;
	private TextBox chatInputBox;
	public static int currentScreen;
	private boolean keysEnabled;

	/**
	 * Shows an user-defined text within a text box.
	 */
	public final void showTextInput(String prompt, String defaultValue, int maxLength, int constraint, int newState) {
		currentScreen = newState;
		final TextBox b = this.textBox;
		b.setTitle(prompt);
		// The text is cleared before the constraints change. The exception is swallowed so that a
		// rejected clear does not stop the rest of the setup.
		try {
			b.setString(null);
		} catch (Exception lse) {
		}
		// The device may reject some constraint values. Any exception is ignored so the box is
		// still shown with the earlier constraints.
		try {
			b.setConstraints(constraint);
		} catch (Exception e1) {
		}
		b.setMaxSize(maxLength);
		// A default whose length equals maxLength is also dropped, so only values strictly shorter
		// than maxLength are kept.
		if (defaultValue != null && defaultValue.length() >= maxLength) {
			b.setString(null);
		} else {
			b.setString(defaultValue);
		}
		// The canvas soft keys are cleared before the text box takes the display.
		clearSoftKeys();
		this.display.setCurrent(this.textBox);
		this.activeCommand = this.clearCommand;
	}

	/**
	 * Handles one key press. Soft keys are handled first, then game actions. Digit, star and pound
	 * keys act on the current state and on what is open. Any exception thrown while handling the
	 * key is swallowed, so a bad state cannot break the event thread.
	 */
	public final void keyPressed(int keyCode) {
		// The soft keys are forwarded as commands when this flag is set.
		if (Main.fullScreenFlags[0]) {
			// Key codes -6 and -7 are taken here as the left and right soft keys. They run even
			// when keysEnabled is false.
			if (keyCode == -6) {
				if (softKeys[0] != null)
					commandAction(softKeys[0], this);
			} else if (keyCode == -7 && softKeys[1] != null) {
				commandAction(softKeys[1], this);
			}
		}

		// When keysEnabled is false, only the soft keys above get through. Every other key is
		// ignored.
		if (!keysEnabled) {
			return;
		}

		try {
			final int keyState = getGameAction(keyCode);

			final ActionMenu topDialog = getTopDialog();
			final AlertDialog topOverlay = getTopOverlay();

			// The painter is only looked up when flowState is set. In state 48 it is used without
			// a null check, and an exception there is caught by the handler at the bottom.
			PageLoader canvasPainter = null;
			if (this.flowState != null) {
				canvasPainter = this.flowState.getPainter(this.flowState.currentIndex);
			}

			switch (keyState) {
			case Canvas.UP:
				// While an input box is active, all navigation keys do nothing.
				if (this.activeBox != null)
					return;
				// The top overlay takes UP and DOWN ahead of any open dialog. It repaints with
				// flag 8 only when it actually scrolled.
				if (topOverlay != null) {
					if (topOverlay.scrollUp())
						this.addRedrawFlags(8);
					return;
				}
				if (topDialog != null) {
					topDialog.moveUp();
					this.addRedrawFlags(4);
					return;
				}
				switch (currentState) {
				case 6:
					if (this.flowState.getChat(this.flowState.currentIndex).scrollUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 7:
					if (this.batch.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 10:
					this.dataStore.moveUp();
					this.addRedrawFlags(2);
					return;
				case 36:
				case 49:
					this.errorDialog.scrollUp();
					// Integer.MAX_VALUE sets every redraw flag bit, so the whole screen is
					// repainted.
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 47:
					this.optionPanel.moveUp();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 48:
					canvasPainter.moveUp();
					this.addRedrawFlags(2);
					return;
				case 50:
					if (this.alertSettings.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 55:
					if (this.bannerPanel.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 59:
					if (this.cameraHelper.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 61:
					if (((InputHelper) null).moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				default: {
					// Default display is a form.
					final MenuView currentForm = this.currentForm;
					currentForm.selectPrevious();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				}
				}
			case Canvas.LEFT:
				if (this.activeBox != null)
					return;

				// LEFT and RIGHT do nothing while error items are queued.
				if (!this.errorItems.isEmpty())
					return;

				if (this.dialogStack.isEmpty()) {
					// switch to previous menu
					if (this.flowState.pages.size() == 1)
						return;

					switch (currentState) {
					case 6:
					case 10:
					case 48:
					case 50:
					case 55:
						// switchPage(1) goes to the previous page and switchPage(2) to the next
						// one, in the states that show pages.
						this.flowState.switchPage(1);
						return;
					case 7:
						if (this.batch.moveLeft())
							this.addRedrawFlags(2);
						return;
					case 47:
						if (this.optionPanel.moveLeft()) {
							this.addRedrawFlags(Integer.MAX_VALUE);
							break;
						}
						return;
					case 59:
						if (this.cameraHelper.moveLeft())
							this.addRedrawFlags(2);
						return;
					case 61:
						if (((InputHelper) null).moveLeft())
							this.addRedrawFlags(2);
						return;
					default:
						break;
					}
					return;
				}
				// close dialog box
				if (this.dialogStack.size() > 1) {
					popDialog();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				}
				return;
			case Canvas.RIGHT:
				if (this.activeBox != null)
					return;

				if (!this.errorItems.isEmpty())
					return;

				if (this.dialogStack.isEmpty()) {
					// switch to next menu
					if (this.flowState.pages.size() == 1)
						return;

					switch (currentState) {
					case 6:
					case 10:
					case 48:
					case 50:
					case 55:
						this.flowState.switchPage(2);
						return;
					case 7:
						if (this.batch.moveRight())
							this.addRedrawFlags(2);
						return;
					case 47:
						if (this.optionPanel.moveRight()) {
							this.addRedrawFlags(Integer.MAX_VALUE);
							break;
						}
						return;
					case 59:
						if (this.cameraHelper.moveRight())
							this.addRedrawFlags(2);
						return;
					case 61:
						if (((InputHelper) null).moveRight())
							this.addRedrawFlags(2);
						return;
					default:
						break;
					}
					return;
				}

				// open the sub menu of the selected item
				if (topDialog != null) {
					ActionMenu menu = topDialog;
					// An empty menu has no selection to open, so openSubmenu is only called when
					// items exist. When a submenu opens, closeCommand runs.
					if (topDialog.items.size() == 0 ? false : menu.openSubmenu(menu.selectedIndex)) {
						commandAction(this.closeCommand, this);
						return;
					}
				}
				return;
			case Canvas.DOWN:
				if (this.activeBox != null)
					return;
				if (topOverlay != null) {
					if (topOverlay.scrollDown())
						this.addRedrawFlags(8);
					return;
				}
				if (topDialog != null) {
					topDialog.moveDown();
					this.addRedrawFlags(4);
					return;
				}
				switch (currentState) {
				case 6:
					if (this.flowState.getChat(this.flowState.currentIndex).scrollDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 7:
					if (this.batch.moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 10:
					// Unlike UP in state 10, this does not add a redraw flag itself.
					this.dataStore.moveDown(false);
					return;
				case 36:
				case 49:
					this.errorDialog.scrollDown();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 47:
					this.optionPanel.moveDown();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 48:
					canvasPainter.moveDown();
					this.addRedrawFlags(2);
					return;
				case 50:
					if (this.alertSettings.moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 55:
					if (this.bannerPanel.moveDown(false)) {
						this.addRedrawFlags(2);
					}
					return;
				case 59:
					if (this.cameraHelper.moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 61:
					if (((InputHelper) null).moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				default: {
					// Default display is a form.
					final MenuView currentForm = this.currentForm;
					currentForm.selectNext();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				}
				}
			case Canvas.FIRE:
				if (this.activeBox != null)
					return;
				// With an error or a dialog showing, FIRE only runs the active command and does
				// not reach the state handlers below.
				if (!this.errorItems.isEmpty()) {
					if (this.activeCommand != null)
						commandAction(this.activeCommand, this);
					return;
				}
				if (!this.dialogStack.isEmpty()) {
					if (this.activeCommand != null)
						commandAction(this.activeCommand, this);
					return;
				}
				if (currentState == 10) {
					final Record item;
					// The list item kind decides the action. Kind 6 loads the home page, 1 opens
					// an item menu, 0 toggles the check mark, 8 composes an email and 7 requests
					// the item's header as a URL. The network actions only run while a session is
					// active.
					if ((item = this.dataStore.getItem(this.dataStore.getSelectedIndex())).kind == 6) {
						if (GatewayThread.sessionActive)
							requestPage(homeUrl, null, true, true, null);
						return;
					}
					if (item.kind == 1) {
						this.dialogStack.addElement(buildItemMenu(item, true, false));
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (item.kind == 0) {
						this.dataStore.setChecked(!item.checked, this.dataStore.getSelectedIndex());
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (item.kind == 8) {
						if (GatewayThread.sessionActive) {
							composeEmail();
						}
						return;
					}
					if (item.kind == 7 && GatewayThread.sessionActive) {
						requestPage(this.dataStore.getItem(this.dataStore.getSelectedIndex()).header, null, true, true,
								null);
					}
					return;
				}
				if (currentState == 48) {
					// The add command runs only if the painter is not already confirmed. The close
					// command always follows.
					if (!canvasPainter.confirmed)
						commandAction(this.addCommand, this);
					commandAction(this.closeCommand, this);
					return;
				}
				if (currentState == 6) {
					// In a chat, chat kinds 4 and 5 behave differently when the chat is inactive:
					// kind 4 runs backCommand2 and kind 5 runs joinCommand. With no session, add
					// and close run instead.
					switch (this.flowState.getKind(this.flowState.currentIndex)) {
					case 4:
					case 5:
						if (GatewayThread.sessionActive) {
							if (!this.flowState.getChat(this.flowState.currentIndex).active) {
								if (this.flowState.getKind(this.flowState.currentIndex) == 4) {
									commandAction(this.backCommand2, this);
									return;
								}
								commandAction(this.joinCommand, this);
								return;
							}
							commandAction(this.altBackCommand, this);
							return;
						}
						commandAction(this.addCommand, this);
						commandAction(this.closeCommand, this);
						return;
					default:
						if (GatewayThread.sessionActive) {
							commandAction(this.altBackCommand, this);
							return;
						}
						commandAction(this.addCommand, this);
						commandAction(this.closeCommand, this);
						return;
					}
				}
				if (currentState == 55) {
					if (GatewayThread.sessionActive) {
						showContactOptions();
					}
					return;
				}
				if (currentState == 50) {
					// A negative selectedIndex means nothing is selected, so neither command runs.
					if (this.alertSettings.selectedIndex >= 0) {
						commandAction(this.activeCommand, this);
						commandAction(this.closeCommand, this);
					}
					return;
				}
				// While the chat input box is the current displayable, FIRE only answers when
				// currentScreen is 7.
				if (this.display.getCurrent() == this.chatInputBox) {
					if (currentScreen == 7) {
						commandAction(this.backCommand, this);
					}
					return;
				}
				if (this.activeCommand != null) {
					commandAction(this.activeCommand, this);
				}
				return;
			default:
				// Everything from here on runs only when errorItems exists and is empty.
				if (errorItems != null && errorItems.isEmpty()) {
					// Pound opens the dynamic menu. This happens when no dialog is open, or when
					// the top dialog has an item, at index 1 or later, whose label matches string
					// 9 once spaces are trimmed.
					if (keyCode == Canvas.KEY_POUND && this.activeBox == null && currentState != 61
							&& currentState != 7 && currentState != 59) {
						if (getTopOverlay() == null) {
							ActionMenu topDialog2 = getTopDialog();
							boolean bSelect = false;
							if (topDialog2 != null) {
								int size;
								if ((size = topDialog2.items.size()) > 0) {
									for (int t = 1; t < size; t++) {
										if (topDialog2.getLabel(t).trim().equals(StringTable.get(9).trim())) {
											bSelect = true;
										}
									}
								}
							} else {
								bSelect = true;
							}
							if (bSelect) {
								// The menu is built once to test whether it is empty. If it is
								// not, it is built a second time, and that second instance is the
								// one that gets pushed.
								ActionMenu dynMenu = this.flowState.buildMenu();
								if (dynMenu.items.size() == 0) {
									return;
								}
								this.dialogStack.addElement(this.flowState.buildMenu());
								this.addRedrawFlags(Integer.MAX_VALUE);
								return;
							}
						}
						return;
					}
					// In the list view, 3, 9, 1 and 7 mean page up, page down, top and bottom.
					// They only act while no dialog is open.
					if (currentState == 10 && this.dialogStack != null && this.dialogStack.isEmpty()) {
						if (keyCode == Canvas.KEY_NUM3) {
							this.dataStore.pageUp();
							return;
						}
						if (keyCode == Canvas.KEY_NUM9) {
							this.dataStore.pageDown();
							return;
						}
						if (keyCode == Canvas.KEY_NUM1) {
							this.dataStore.scrollToTop();
							return;
						}
						if (keyCode == Canvas.KEY_NUM7) {
							this.dataStore.scrollToBottom();
						}
						return;
					}
					if (currentState == 48 && this.dialogStack != null && this.dialogStack.isEmpty()) {
						if (keyCode == Canvas.KEY_NUM9) {
							canvasPainter.pageDown();
							return;
						}
						if (keyCode == Canvas.KEY_NUM3) {
							canvasPainter.pageUp();
						}
						return;
					}
					// States 7, 59 and 61 with no dialog open skip this block and fall through to
					// the batch paging further down.
					if (currentState != 7 && currentState != 61 && currentState != 59 || this.dialogStack == null
							|| !this.dialogStack.isEmpty()) {
						if (currentState == 50 && this.dialogStack != null && this.dialogStack.isEmpty()) {
							if (keyCode == Canvas.KEY_NUM9) {
								this.alertSettings.pageDown();
								return;
							}
							if (keyCode == Canvas.KEY_NUM3) {
								this.alertSettings.pageUp();
								return;
							}
							if (keyCode == Canvas.KEY_NUM1) {
								this.alertSettings.scrollToTop();
								return;
							}
							if (keyCode == Canvas.KEY_NUM7) {
								this.alertSettings.scrollToBottom();
							}
							return;
						}
						if (currentState == 6) {
							ChatTarget chat = this.flowState.getChat(this.flowState.currentIndex);
							if (keyCode == Canvas.KEY_NUM9 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.pageDown()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							if (keyCode == Canvas.KEY_NUM3 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.pageUp()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							if (keyCode == Canvas.KEY_NUM1 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.scrollToTop()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							if (keyCode == Canvas.KEY_NUM7 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.scrollToBottom()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							// Star acts on the open chat. Type 3 sends command 707 and type 2
							// leaves the chat. Each is skipped while the same command is still
							// pending, so repeated presses do not send it twice.
							if (keyCode == Canvas.KEY_STAR) {
								boolean bSelect = false;
								if (this.dialogStack != null && !this.dialogStack.isEmpty()) {
									ActionMenu topDialog3;
									if ((topDialog3 = getTopDialog()) != null) {
										int size;
										if ((size = topDialog3.items.size()) > 0) {
											// Index 0 is skipped, so a match only counts from the
											// second item onwards.
											for (int t = 1; t < size; t++) {
												if (topDialog3.getLabel(t).trim().equals(StringTable.get(330).trim())) {
													bSelect = true;
												}
											}
										}
									} else {
										bSelect = true;
									}
								} else {
									bSelect = true;
								}
								if (bSelect && this.errorItems != null && this.errorItems.size() == 0
										&& this.activeBox == null) {
									if (chat.type == 3) {
										if (!this.commandSender.isPending((short) 707)) {
											showStatus(StringTable.get(176));
											this.commandSender.sendCommand((short) 707, chat.id);
											return;
										}
										return;
									}
									if (chat.type == 2 && !this.commandSender.isPending((short) 754)) {
										showStatus(StringTable.get(264));
										this.commandSender.leaveChat(chat.id, (byte) chat.category);
										return;
									}
								}
								return;
							}
						} else {
							if (currentState == 55 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (keyCode == Canvas.KEY_NUM3) {
									this.bannerPanel.pageUp();
								} else if (keyCode == Canvas.KEY_NUM9) {
									this.bannerPanel.pageDown();
								} else if (keyCode == Canvas.KEY_NUM1) {
									if (this.bannerPanel.scrollToTop()) {
										this.addRedrawFlags(2);
									}
								} else if (keyCode == Canvas.KEY_NUM7 && this.bannerPanel.scrollToBottom()) {
									this.addRedrawFlags(2);
								}
								// In state 55 every digit key redraws the whole screen, whatever
								// the helper returned.
								this.addRedrawFlags(Integer.MAX_VALUE);
								return;
							}
							if (keyCode == Canvas.KEY_NUM1 && topOverlay == null && currentState != 61
									&& currentState != 7 && currentState != 59) {
								requestPage(StringTable.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null),
										null, true, true, null);
								return;
							}
							if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
									&& currentState != 7 && currentState != 59) {
								requestPage(StringTable.buildUrl(
										"/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null), null, true,
										true, null);
								return;
							}
							// Key 9 toggles the bookmark, except in the listed states.
							if (keyCode == Canvas.KEY_NUM9 && topOverlay == null && currentState != 61
									&& currentState != 7 && currentState != 59 && currentState != 49
									&& currentState != 54 && currentState != 43 && currentState != 41
									&& currentState != 13 && currentState != 15 && currentState != 30
									&& currentState != 36) {
								toggleBookmark();
								return;
							}
						}
						if (this.dialogStack != null && !this.dialogStack.isEmpty()) {
							// The top dialog kind decides which digit shortcuts load pages while a
							// dialog is open.
							switch (getTopDialog().kind) {
							case 1:
							case 2:
							case 39:
								if (keyCode == Canvas.KEY_NUM3 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.buildUrl(
											"/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
											true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.buildUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									break;
								}
								return;
							case 51:
								if (keyCode == Canvas.KEY_NUM1 && topOverlay == null && currentState != 7
										&& currentState != 61 && currentState != 59) {
									requestPage(StringTable.buildUrl("/sites/index.php?c=profile&a=home&v=midlet",
											null), null, true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 7
										&& currentState != 61 && currentState != 59) {
									requestPage(StringTable.buildUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM3 && topOverlay == null && currentState != 7
										&& currentState != 61 && currentState != 59) {
									requestPage(StringTable.buildUrl(
											"/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
											true, null);
									return;
								}
								return;
							case 59:
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.buildUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									return;
								}
								return;
							case 62:
								if (keyCode == Canvas.KEY_NUM1 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.buildUrl("/sites/index.php?c=profile&a=home&v=midlet",
											null), null, true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.buildUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM9 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									toggleBookmark();
									return;
								}
								if (keyCode == Canvas.KEY_NUM3 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.buildUrl(
											"/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
											true, null);
									return;
								}
								return;
							default:
								break;
							}
							return;
						}
						return;
					}
					if (keyCode == Canvas.KEY_NUM9) {
						if (this.batch.pageDown()) {
							this.addRedrawFlags(Integer.MAX_VALUE);
							return;
						}
						return;
					}
					if (keyCode == Canvas.KEY_NUM3 && this.batch.pageUp()) {
						this.addRedrawFlags(Integer.MAX_VALUE);
					}
					return;
				}
				// This branch runs only when errorItems is null or not empty. When errorItems is
				// null, the check here fails and the key is ignored.
				if (errorItems != null && errorItems.isEmpty()) {
					ActionMenu menu = getTopDialog();
					if (keyCode == Canvas.KEY_NUM9) {
						menu.pageDown();
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (keyCode == Canvas.KEY_NUM3) {
						menu.pageUp();
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (keyCode == Canvas.KEY_POUND && menu.kind == 47) {
						openOptionsMenu();
						this.addRedrawFlags(Integer.MAX_VALUE);
						break;
					}
				}
				return;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Auto-repeat is only passed on where repeating makes sense. UP and DOWN stop at the ends of a
	 * menu or list. LEFT and RIGHT only repeat in states 7, 59 and 61 with nothing open on top.
	 */
	protected final void keyRepeated(int keyCode) {
		final int keyState = getGameAction(keyCode);
		final ActionMenu topDialog = getTopDialog();
		final AlertDialog topOverlay = getTopOverlay();

		if (keyState != Canvas.UP && keyState != Canvas.DOWN) {
			if (keyState != Canvas.RIGHT && keyState != Canvas.LEFT) {
				return;
			}
			if (this.activeBox != null || topOverlay != null || topDialog != null) {
				return;
			}
			switch (currentState) {
			case 7:
			case 59:
			case 61:
				break;
			default:
				return;
			}
		} else {
			if (this.activeBox != null)
				return;
			if (topOverlay == null) {
				if (topDialog != null) {
					if (keyState == Canvas.UP && topDialog.selectedIndex == 0) {
						return;
					}
					if (keyState == Canvas.DOWN && topDialog.selectedIndex == topDialog.items.size() - 1) {
						return;
					}
					this.keyPressed(keyCode);
					return;
				}
				switch (currentState) {
				case 10:
					if (keyState == Canvas.UP) {
						if (this.dataStore.getSelectedIndex() == 0) {
							return;
						}
						this.keyPressed(keyCode);
						return;
					}
					if (keyState == Canvas.DOWN) {
						// In the list view, repeated DOWN calls moveDown(true) directly instead of
						// going through keyPressed.
						this.dataStore.moveDown(true);
						return;
					}
					return;
				case 48:
					this.keyPressed(keyCode);
					return;
				case 55:
					if (keyState == Canvas.UP) {
						if (this.bannerPanel.getSelectedIndex() == 0) {
							return;
						}
						this.keyPressed(keyCode);
						return;
					}
					if (keyState == Canvas.DOWN) {
						// Repeating stops once no items are left below the selection.
						if (this.bannerPanel.getItemsBelow() == 0) {
							return;
						}
						if (this.bannerPanel.moveDown(true)) {
							this.addRedrawFlags(2);
							return;
						}
					}
					return;
				default:
					this.keyPressed(keyCode);
					return;
				}
			}
		}
		// Reached for repeated LEFT or RIGHT in the allowed states, and for UP or DOWN while an
		// overlay is showing.
		this.keyPressed(keyCode);
	}

	/**
	 * Adds a profile to the end of the pending queue while holding the queue's lock.
	 */
	public final void enqueue(SettingsPacket c) {
		synchronized (this.pendingQueue) {
			this.pendingQueue.addElement(c);
		}
	}

	/**
	 * Removes the newest pending profile, if there is one. It locks this object rather than the
	 * queue, so it is not serialised with enqueue or peekPending.
	 */
	private void removeLastPending() {
		Vector vector = this.pendingQueue;
		synchronized (this) {
			if (vector.size() > 0)
				vector.removeElementAt(vector.size() - 1);
		}
	}

	/**
	 * Retrieves the last pending profile of the queue.
	 */
	private SettingsPacket peekPending() {
		Vector vector = this.pendingQueue;
		synchronized (vector) {
			if (vector.size() <= 0) {
				return null;
			}
			return (SettingsPacket) vector.elementAt(vector.size() - 1);
		}
	}

}
