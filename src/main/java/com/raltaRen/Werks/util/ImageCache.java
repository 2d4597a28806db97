/*
 * Keeps static caches of images, scaled icons, textures and theme colours for the Swing client,
 * and picks font sizes that fit text into a given box. Theme-aware getters look up an override
 * path for a key in themeHash, resolve it on the classpath or the file system, and hand it to
 * loadImage(URL) or loadLocalImage. Those two loaders keep one CachedImage per path or URL string,
 * holding the image and its 17- and 25-pixel scaled forms. Whole images can also be copied into
 * BufferedImages, kept by theme key or by path, so a theme entry added after a key's BufferedImage
 * was built has no effect on it until clearImageCache empties that map. When the raltaRen.isMaster
 * system property is true, paths are used directly; otherwise they are first mapped through the
 * client's file cache.
 */
package com.raltaRen.Werks.util;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.impl.ImageIconSequence;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.plaf.ColorUIResource;

public class ImageCache
{
  /**
   * Longest side, in pixels, of a T_Icon result; an image of 34x20 is scaled with width 17 and
   * height -1, so the library keeps the aspect ratio and gives 17x10.
   */
  public static final int DefaultIconSize = 17;
  /**
   * Longest side, in pixels, of a T_BigIcon result; a 200x40 image becomes 25x5, and a square
   * image takes the height branch and becomes 25x25.
   */
  private static final int BigIconSize = 25;
  /**
   * Selectors for the type argument of the loaders: the whole image (optionally capped by size),
   * the small icon, or the big icon. Any other value falls to a default branch that returns null,
   * though on the file and URL paths a new cache entry has already been stored by then.
   */
  public static final int T_Image = 0;
  public static final int T_Icon = 1;
  public static final int T_BigIcon = 2;

  /**
   * One entry per file path or URL string, shared by loadLocalImage, loadImage(URL) and
   * loadTexture. A file path and a URL naming the same image are separate entries because their
   * strings differ.
   */
  private static HashMap<String, CachedImage>       imageCache       = new HashMap<String, CachedImage>();
  /**
   * Holds copies drawn by both getBufferedImage overloads, one keyed by theme key and one by path,
   * so the two kinds of key share this single map. clearImageCache empties it completely.
   */
  private static HashMap<String, BufferedImage>     bufferedImageCache = new HashMap<String, BufferedImage>();
  /**
   * Filled only by getImageIcon(key, src, dim) and putImageIcon, and read by both getImageIcon
   * overloads. clearImageCache does not touch this map, so its entries live for the whole run.
   */
  private static HashMap<String, ImageIcon>         imageIconCache   = new HashMap<String, ImageIcon>();
  /**
   * Looked up by getTexture under a theme key or a path before anything is built; emptied by
   * clearImageCache.
   */
  private static HashMap<String, TexturePaint>      textureCache     = new HashMap<String, TexturePaint>();
  /**
   * Fourteen sizes of one plain font family, in ascending order from 10 to 72 points. The font
   * pickers step up or down through this array from the middle, so it must stay sorted by size.
   */
  private static final Font[]                       iconFonts = new Font[] {
    new Font( "Arial", Font.PLAIN, 10 ),
    new Font( "Arial", Font.PLAIN, 12 ),
    new Font( "Arial", Font.PLAIN, 14 ),
    new Font( "Arial", Font.PLAIN, 16 ),
    new Font( "Arial", Font.PLAIN, 18 ),
    new Font( "Arial", Font.PLAIN, 20 ),
    new Font( "Arial", Font.PLAIN, 22 ),
    new Font( "Arial", Font.PLAIN, 24 ),
    new Font( "Arial", Font.PLAIN, 30 ),
    new Font( "Arial", Font.PLAIN, 32 ),
    new Font( "Arial", Font.PLAIN, 40 ),
    new Font( "Arial", Font.PLAIN, 48 ),
    new Font( "Arial", Font.PLAIN, 60 ),
    new Font( "Arial", Font.PLAIN, 72 )
  };
  /**
   * Index where font picking starts: 14/2 = 7, the 24-point font. Growth tries indexes 8 to 13 (30
   * to 72 points), and shrinking tries 6 down to 0 (22 to 10 points).
   */
  private static final int                          FontStart = iconFonts.length/2;
  /**
   * Instance used only so ic.getClass() yields this class for resource lookups. A resource name
   * without a leading slash therefore resolves relative to this class's package, and one with a
   * leading slash resolves from the classpath root.
   */
  private static final ImageCache                   ic = new ImageCache();

  /**
   * Theme keys: each constant's value equals its own name, and the constants serve as keys into
   * themeHash, bufferedImageCache and textureCache. A key is accepted by validKey only if it is
   * also listed in validKeys below.
   */
  public static final String NotThemed = "NotThemed";
  public static final String FrameIcon = "FrameIcon";
  public static final String OpenCampaignN = "OpenCampaignN";
  public static final String OpenCampaignH = "OpenCampaignH";
  public static final String OpenCampaignP = "OpenCampaignP";
  public static final String SaveCampaignN = "SaveCampaignN";
  public static final String SaveCampaignH = "SaveCampaignH";
  public static final String SaveCampaignP = "SaveCampaignP";
  public static final String PublicGameN = "PublicGameN";
  public static final String PublicGameH = "PublicGameH";
  public static final String PublicGameP = "PublicGameP";
  public static final String PublicGameS = "PublicGameS";
  public static final String AwayFromKeyboardN = "AwayFromKeyboardN";
  public static final String AwayFromKeyboardH = "AwayFromKeyboardH";
  public static final String AwayFromKeyboardP = "AwayFromKeyboardP";
  public static final String AwayFromKeyboardS = "AwayFromKeyboardS";
  public static final String NoClientsN = "NoClientsN";
  public static final String NoClientsH = "NoClientsH";
  public static final String NoClientsP = "NoClientsP";
  public static final String NoClientsS = "NoClientsS";
  public static final String ClientParticipationN = "ClientParticipationN";
  public static final String ClientParticipationH = "ClientParticipationH";
  public static final String ClientParticipationP = "ClientParticipationP";
  public static final String ClientParticipationS = "ClientParticipationS";
  public static final String ChatAsN = "ChatAsN";
  public static final String ChatAsS = "ChatAsS";
  public static final String ShowThreatN = "ShowThreatN";
  public static final String ShowThreatH = "ShowThreatH";
  public static final String ShowThreatP = "ShowThreatP";
  public static final String ShowThreatS = "ShowThreatS";
  public static final String ZoomMapN = "ZoomMapN";
  public static final String ZoomMapH = "ZoomMapH";
  public static final String ZoomMapP = "ZoomMapP";
  public static final String ZoomMapS = "ZoomMapS";
  public static final String MeasureN = "MeasureN";
  public static final String MeasureH = "MeasureH";
  public static final String MeasureP = "MeasureP";
  public static final String MeasureS = "MeasureS";
  public static final String BattleBarN = "BattleBarN";
  public static final String BattleBarH = "BattleBarH";
  public static final String BattleBarP = "BattleBarP";
  public static final String BattleBarS = "BattleBarS";
  public static final String OpenCampaignMenu = "OpenCampaignMenu";
  public static final String ImportCampaignMenu = "ImportCampaignMenu";
  public static final String ImportDiceMenu = "ImportDiceMenu";
  public static final String SaveCampaignMenu = "SaveCampaignMenu";
  public static final String SaveCampaignAsMenu = "SaveCampaignAsMenu";
  public static final String SaveChatHistoryTextMenu = "SaveChatHistoryTextMenu";
  public static final String SaveChatHistoryHtmlMenu = "SaveChatHistoryHtmlMenu";
  public static final String SaveClientChatHistoryHtmlMenu = "SaveClientChatHistoryHtmlMenu";
  public static final String ExportCampaignMenu = "ExportCampaignMenu";
  public static final String ExportDiceMenu = "ExportDiceMenu";
  public static final String JpegFileIcon = "JpegFileIcon";
  public static final String PngFileIcon = "PngFileIcon";
  public static final String GifFileIcon = "GifFileIcon";
  public static final String OpenFileIcon = "OpenFileIcon";
  public static final String AudioStop = "AudioStop";
  public static final String AudioPause = "AudioPause";
  public static final String AudioPlay = "AudioPlay";
  public static final String InventoryCarriedIcon = "InventoryCarriedIcon";
  public static final String EffectIcon = "EffectIcon";
  public static final String ChatBalloon = "ChatBalloon";
  public static final String IconOffMap = "IconOffMap";
  public static final String Dice2SidesN = "Dice2SidesN";
  public static final String Dice2SidesS = "Dice2SidesS";
  public static final String Dice4SidesN = "Dice4SidesN";
  public static final String Dice4SidesS = "Dice4SidesS";
  public static final String Dice6SidesN = "Dice6SidesN";
  public static final String Dice6SidesS = "Dice6SidesS";
  public static final String Dice8SidesN = "Dice8SidesN";
  public static final String Dice8SidesS = "Dice8SidesS";
  public static final String Dice10SidesN = "Dice10SidesN";
  public static final String Dice10SidesS = "Dice10SidesS";
  public static final String Dice12SidesN = "Dice12SidesN";
  public static final String Dice12SidesS = "Dice12SidesS";
  public static final String Dice20SidesN = "Dice20SidesN";
  public static final String Dice20SidesS = "Dice20SidesS";
  public static final String Dice100SidesN = "Dice100SidesN";
  public static final String Dice100SidesS = "Dice100SidesS";
  public static final String CampaignTreeIcon = "CampaignTreeIcon";
  public static final String AdventureTreeIcon = "AdventureTreeIcon";
  public static final String MapTreeIcon = "MapTreeIcon";
  public static final String ItemTreeIcon = "ItemTreeIcon";
  public static final String CharacterTreeIcon = "CharacterTreeIcon";
  public static final String NpcTreeIcon = "NpcTreeIcon";
  public static final String ClientTreeIcon = "ClientTreeIcon";
  public static final String ClientAwayTreeIcon = "ClientAwayTreeIcon";
  public static final String ClientChatTreeIcon = "ClientChatTreeIcon";
  public static final String ClientGreenTreeIcon = "ClientGreenTreeIcon";
  public static final String ClientYellowTreeIcon = "ClientYellowTreeIcon";
  public static final String ClientRedTreeIcon = "ClientRedTreeIcon";
  public static final String ImageTreeIcon = "ImageTreeIcon";
  public static final String SoundTreeIcon = "SoundTreeIcon";
  public static final String DocTreeIcon = "DocTreeIcon";
  public static final String NoteTreeIcon = "NoteTreeIcon";
  public static final String EncounterTreeIcon = "EncounterTreeIcon";
  public static final String PartyTreeIcon = "PartyTreeIcon";
  public static final String MovieTreeIcon = "MovieTreeIcon";
  public static final String MapLinkTreeIcon = "MapLinkTreeIcon";
  public static final String UrlTreeIcon = "UrlTreeIcon";
  public static final String FolderTreeIcon = "FolderTreeIcon";
  public static final String MapIcon = "MapIcon";
  public static final String DocIcon = "DocIcon";
  public static final String UrlIcon = "UrlIcon";
  public static final String NoteIcon = "NoteIcon";
  public static final String SoundIcon = "SoundIcon";
  public static final String ImageIcon = "ImageIcon";
  public static final String MovieIcon = "MovieIcon";
  public static final String MapLinkIcon = "MapLinkIcon";
  public static final String EncounterIcon = "EncounterIcon";
  public static final String PartyIcon = "PartyIcon";
  public static final String PlayerIcon = "PlayerIcon";
  public static final String UnknownIcon = "UnknownIcon";
  public static final String BoldN = "BoldN";
  public static final String BoldS = "BoldS";
  public static final String ItalicN = "ItalicN";
  public static final String ItalicS = "ItalicS";
  public static final String UnderlineN = "UnderlineN";
  public static final String UnderlineS = "UnderlineS";
  public static final String ConnectToMasterN = "ConnectToMasterN";
  public static final String ConnectToMasterH = "ConnectToMasterH";
  public static final String ConnectToMasterP = "ConnectToMasterP";
  public static final String DisconnectFromMasterN = "DisconnectFromMasterN";
  public static final String DisconnectFromMasterH = "DisconnectFromMasterH";
  public static final String DisconnectFromMasterP = "DisconnectFromMasterP";
  public static final String CampaignTreeBackground = "CampaignTreeBackground";
  public static final String RadioButtonN = "RadioButtonN";
  public static final String RadioButtonH = "RadioButtonH";
  public static final String RadioButtonP = "RadioButtonP";
  public static final String RadioButtonS = "RadioButtonS";
  public static final String ListPanelNew = "ListPanelNew";
  public static final String ListPanelApply = "ListPanelApply";
  public static final String ListPanelCancel = "ListPanelCancel";
  public static final String ListPanelDelete = "ListPanelDelete";
  public static final String ListPanelUp = "ListPanelUp";
  public static final String ListPanelDown = "ListPanelDown";
  public static final String MessageWaiting = "MessageWaiting";
  public static final String MessageWaiting1 = "MessageWaiting1";
  public static final String MessageWaiting2 = "MessageWaiting2";
  public static final String MultiListDataNew = "MultiListDataNew";
  public static final String MultiListNew = "MultiListNew";
  public static final String MultiListDelete = "MultiListDelete";
  public static final String MultiListCopy = "MultiListCopy";
  public static final String MultiListPaste = "MultiListPaste";
  public static final String MultiListUp = "MultiListUp";
  public static final String MultiListDown = "MultiListDown";
  public static final String MultiListClear = "MultiListClear";
  public static final String MultiListImport = "MultiListImport";
  public static final String MultiListExport = "MultiListExport";
  public static final String InfoIcon = "InfoIcon";
  public static final String StampIcon = "StampIcon";
  public static final String PanelTexture = "PanelTexture";
  public static final String ToolbarTexture = "ToolbarTexture";
  public static final String ViewportTexture = "ViewportTexture";
  public static final String CalendarBack1Minute = "CalendarBack1Minute";
  public static final String CalendarBack15Minutes = "CalendarBack15Minutes";
  public static final String CalendarBack1Hour = "CalendarBack1Hour";
  public static final String CalendarBack1Day = "CalendarBack1Day";
  public static final String CalendarForward15Minutes = "CalendarForward15Minutes";
  public static final String CalendarForward1Minute = "CalendarForward1Minute";
  public static final String CalendarForward1Day = "CalendarForward1Day";
  public static final String CalendarForward1Hour = "CalendarForward1Hour";
  public static final String PaintBrushN = "PaintBrushN";
  public static final String PaintBrushH = "PaintBrushH";
  public static final String PaintBrushP = "PaintBrushP";
  public static final String PaintBrushS = "PaintBrushS";
  public static final String PaintEraseN = "PaintEraseN";
  public static final String PaintEraseH = "PaintEraseH";
  public static final String PaintEraseP = "PaintEraseP";
  public static final String PaintEraseS = "PaintEraseS";
  public static final String PaintSmallerN = "PaintSmallerN";
  public static final String PaintSmallerH = "PaintSmallerH";
  public static final String PaintSmallerP = "PaintSmallerP";
  public static final String PaintBiggerN = "PaintBiggerN";
  public static final String PaintBiggerH = "PaintBiggerH";
  public static final String PaintBiggerP = "PaintBiggerP";
  public static final String PaintEnableN = "PaintEnableN";
  public static final String PaintEnableH = "PaintEnableH";
  public static final String PaintEnableP = "PaintEnableP";
  public static final String PaintEnableS = "PaintEnableS";
  public static final String DicePanelMinusN = "DicePanelMinusN";
  public static final String DicePanelMinusH = "DicePanelMinusH";
  public static final String DicePanelMinusP = "DicePanelMinusP";
  public static final String DicePanelPlusN = "DicePanelPlusN";
  public static final String DicePanelPlusH = "DicePanelPlusH";
  public static final String DicePanelPlusP = "DicePanelPlusP";
  public static final String DicePanelCloseN = "DicePanelCloseN";
  public static final String DicePanelCloseH = "DicePanelCloseH";
  public static final String DicePanelCloseP = "DicePanelCloseP";
  public static final String RoundPanelEventN = "RoundPanelEventN";
  public static final String RoundPanelEventH = "RoundPanelEventH";
  public static final String RoundPanelEventP = "RoundPanelEventP";
  public static final String RoundPanelPreviousRoundN = "RoundPanelPreviousRoundN";
  public static final String RoundPanelPreviousRoundH = "RoundPanelPreviousRoundH";
  public static final String RoundPanelPreviousRoundP = "RoundPanelPreviousRoundP";
  public static final String RoundPanelNextRoundN = "RoundPanelNextRoundN";
  public static final String RoundPanelNextRoundH = "RoundPanelNextRoundH";
  public static final String RoundPanelNextRoundP = "RoundPanelNextRoundP";
  public static final String RoundPanelClientDoneN = "RoundPanelClientDoneN";
  public static final String RoundPanelClientDoneH = "RoundPanelClientDoneH";
  public static final String RoundPanelClientDoneP = "RoundPanelClientDoneP";
  public static final String RoundPanelPreviousInitN = "RoundPanelPreviousInitN";
  public static final String RoundPanelPreviousInitH = "RoundPanelPreviousInitH";
  public static final String RoundPanelPreviousInitP = "RoundPanelPreviousInitP";
  public static final String RoundPanelNextInitN = "RoundPanelNextInitN";
  public static final String RoundPanelNextInitH = "RoundPanelNextInitH";
  public static final String RoundPanelNextInitP = "RoundPanelNextInitP";
  public static final String NewScriptN = "NewScriptN";
  public static final String NewScriptH = "NewScriptH";
  public static final String NewScriptP = "NewScriptP";
  public static final String ClearScriptsN = "ClearScriptsN";
  public static final String ClearScriptsH = "ClearScriptsH";
  public static final String ClearScriptsP = "ClearScriptsP";
  public static final String ScriptRunningN = "ScriptRunningN";
  public static final String ScriptRunningH = "ScriptRunningH";
  public static final String ScriptRunningP = "ScriptRunningP";
  public static final String StopScriptN = "StopScriptN";
  public static final String StopScriptH = "StopScriptH";
  public static final String StopScriptP = "StopScriptP";
  public static final String ScriptIcon = "ScriptIcon";
  public static final String AssignScriptN = "AssignScriptN";
  public static final String AssignScriptH = "AssignScriptH";
  public static final String AssignScriptP = "AssignScriptP";
  public static final String RemoveScriptN = "RemoveScriptN";
  public static final String RemoveScriptH = "RemoveScriptH";
  public static final String RemoveScriptP = "RemoveScriptP";
  public static final String CloseButtonN = "CloseButtonN";
  public static final String CloseButtonH = "CloseButtonH";
  public static final String CloseButtonP = "CloseButtonP";
  public static final String SetupSpellPlusN = "SetupSpellPlusN";
  public static final String SetupSpellPlusH = "SetupSpellPlusH";
  public static final String SetupSpellPlusP = "SetupSpellPlusP";
  public static final String SetupSpellMinusN = "SetupSpellMinusN";
  public static final String SetupSpellMinusH = "SetupSpellMinusH";
  public static final String SetupSpellMinusP = "SetupSpellMinusP";
  public static final String GarbageIcon = "GarbageIcon";
  public static final String ViewerMinusN = "ViewerMinusN";
  public static final String ViewerMinusH = "ViewerMinusH";
  public static final String ViewerMinusP = "ViewerMinusP";
  public static final String ViewerPlusN = "ViewerPlusN";
  public static final String ViewerPlusH = "ViewerPlusH";
  public static final String ViewerPlusP = "ViewerPlusP";
  public static final String ZoomMinusN = "ZoomMinusN";
  public static final String ZoomMinusH = "ZoomMinusH";
  public static final String ZoomMinusP = "ZoomMinusP";
  public static final String ZoomPlusN = "ZoomPlusN";
  public static final String ZoomPlusH = "ZoomPlusH";
  public static final String ZoomPlusP = "ZoomPlusP";
  public static final String IconToolbarTexture = "IconToolbarTexture";
  public static final String ChatAsH = "ChatAsH";
  public static final String ChatAsP = "ChatAsP";
  public static final String MenuBarBackground = "MenuBarBackground";
  public static final String MenuBarForeground = "MenuBarForeground";
  public static final String MenuBackground = "MenuBackground";
  public static final String MenuForeground = "MenuForeground";
  public static final String MenuAcceleratorForeground = "MenuAcceleratorForeground";
  public static final String MenuItemBackground = "MenuItemBackground";
  public static final String MenuItemForeground = "MenuItemForeground";
  public static final String MenuItemAcceleratorForeground = "MenuItemAcceleratorForeground";
  public static final String RadioButtonMenuItemBackground = "RadioButtonMenuItemBackground";
  public static final String RadioButtonMenuItemForeground = "RadioButtonMenuItemForeground";
  public static final String CheckBoxMenuItemBackground = "CheckBoxMenuItemBackground";
  public static final String CheckBoxMenuItemForeground = "CheckBoxMenuItemForeground";
  public static final String ButtonBackground = "ButtonBackground";
  public static final String ButtonForeground = "ButtonForeground";
  public static final String ButtonShadow = "ButtonShadow";
  public static final String ButtonDarkShadow = "ButtonDarkShadow";
  public static final String ButtonHighlight = "ButtonHighlight";
  public static final String ToggleButtonBackground = "ToggleButtonBackground";
  public static final String ToggleButtonForeground = "ToggleButtonForeground";
  public static final String TabbedPaneTabAreaBackground = "TabbedPaneTabAreaBackground";
  public static final String TabbedPaneBackground = "TabbedPaneBackground";
  public static final String TabbedPaneForeground = "TabbedPaneForeground";
  public static final String TabbedPaneSelected = "TabbedPaneSelected";
  public static final String SliderBackground = "SliderBackground";
  public static final String SliderForeground = "SliderForeground";
  public static final String SliderHighlight = "SliderHighlight";
  public static final String SliderShadow = "SliderShadow";
  public static final String ScrollBarBackground = "ScrollBarBackground";
  public static final String ScrollBarDarkShadow = "ScrollBarDarkShadow";
  public static final String ScrollBarForeground = "ScrollBarForeground";
  public static final String ScrollBarHighlight = "ScrollBarHighlight";
  public static final String ScrollBarShadow = "ScrollBarShadow";
  public static final String ScrollBarThumb = "ScrollBarThumb";
  public static final String ScrollBarThumbDarkShadow = "ScrollBarThumbDarkShadow";
  public static final String ScrollBarThumbHighlight = "ScrollBarThumbHighlight";
  public static final String ScrollBarThumbLightShadow = "ScrollBarThumbLightShadow";
  public static final String ScrollBarTrack = "ScrollBarTrack";
  public static final String ScrollBarTrackHighlight = "ScrollBarTrackHighlight";
  public static final String CheckBoxBackground = "CheckBoxBackground";
  public static final String CheckBoxForeground = "CheckBoxForeground";
  public static final String RadioButtonBackground = "RadioButtonBackground";
  public static final String RadioButtonForeground = "RadioButtonForeground";
  public static final String TableBackground = "TableBackground";
  public static final String TitledBorderTitleColor = "TitledBorderTitleColor";
  public static final String ViewportBackground = "ViewportBackground";
  public static final String OptionPaneBackground = "OptionPaneBackground";
  public static final String OptionPaneForeground = "OptionPaneForeground";
  public static final String OptionPaneMessageForeground = "OptionPaneMessageForeground";
  public static final String PanelBackground = "PanelBackground";
  public static final String PanelForeground = "PanelForeground";
  public static final String LabelBackground = "LabelBackground";
  public static final String LabelForeground = "LabelForeground";
  public static final String ProgressBarBackground = "ProgressBarBackground";
  public static final String ProgressBarForeground = "ProgressBarForeground";
  public static final String SplitPaneBackground = "SplitPaneBackground";
  public static final String SplitPaneForeground = "SplitPaneForeground";
  public static final String ListBackground = "ListBackground";
  public static final String ScrollPaneBackground = "ScrollPaneBackground";
  public static final String TableForeground = "TableForeground";
  public static final String ListForeground = "ListForeground";
  public static final String ChatPanelPauseN = "ChatPanelPauseN";
  public static final String ChatPanelPauseS = "ChatPanelPauseS";
  public static final String ConfirmMoveN = "ConfirmMoveN";
  public static final String ConfirmMoveH = "ConfirmMoveH";
  public static final String ConfirmMoveP = "ConfirmMoveP";
  public static final String ConfirmMoveS = "ConfirmMoveS";
  public static final String StartOfRound = "StartOfRound";
  public static final String BroadcastN = "BroadcastN";
  public static final String BroadcastH = "BroadcastH";
  public static final String BroadcastP = "BroadcastP";
  public static final String BroadcastS = "BroadcastS";
  public static final String ConnectOnlineLocked = "ConnectOnlineLocked";
  public static final String ConnectOnline = "ConnectOnline";
  public static final String ConnectOfflineLocked = "ConnectOfflineLocked";
  public static final String ConnectOffline = "ConnectOffline";
  public static final String ConnectUser = "ConnectUser";
  public static final String MainBackground = "MainBackground";
  public static final String MainBackgroundColor = "MainBackgroundColor";
  public static final String CharSheetTexture = "CharSheetTexture";
  public static final String RollAttackButtonN = "RollAttackButtonN";
  public static final String RollAttackButtonH = "RollAttackButtonH";
  public static final String RollAttackButtonP = "RollAttackButtonP";
  public static final String RollDamageButtonN = "RollDamageButtonN";
  public static final String RollDamageButtonH = "RollDamageButtonH";
  public static final String RollDamageButtonP = "RollDamageButtonP";
  public static final String RollCheckButtonN = "RollCheckButtonN";
  public static final String RollCheckButtonH = "RollCheckButtonH";
  public static final String RollCheckButtonP = "RollCheckButtonP";
  public static final String RollInitButtonN = "RollInitButtonN";
  public static final String RollInitButtonH = "RollInitButtonH";
  public static final String RollInitButtonP = "RollInitButtonP";
  public static final String RollAttribButtonN = "RollAttribButtonN";
  public static final String RollAttribButtonH = "RollAttribButtonH";
  public static final String RollAttribButtonP = "RollAttribButtonP";
  public static final String RollSkillButtonN = "RollSkillButtonN";
  public static final String RollSkillButtonH = "RollSkillButtonH";
  public static final String RollSkillButtonP = "RollSkillButtonP";
  public static final String RollSpellButtonN = "RollSpellButtonN";
  public static final String RollSpellButtonH = "RollSpellButtonH";
  public static final String RollSpellButtonP = "RollSpellButtonP";
  public static final String RollClcButtonN = "RollClcButtonN";
  public static final String RollClcButtonH = "RollClcButtonH";
  public static final String RollClcButtonP = "RollClcButtonP";
  public static final String RollCustomButtonN = "RollCustomButtonN";
  public static final String RollCustomButtonH = "RollCustomButtonH";
  public static final String RollCustomButtonP = "RollCustomButtonP";
  public static final String RollPowerButtonN = "RollPowerButtonN";
  public static final String RollPowerButtonH = "RollPowerButtonH";
  public static final String RollPowerButtonP = "RollPowerButtonP";
  public static final String RollPowerAttackButtonN = "RollPowerAttackButtonN";
  public static final String RollPowerAttackButtonH = "RollPowerAttackButtonH";
  public static final String RollPowerAttackButtonP = "RollPowerAttackButtonP";
  public static final String RollAttackColor = "RollAttackColor";
  public static final String RollCheckColor = "RollCheckColor";
  public static final String RollInitColor = "RollInitColor";
  public static final String RollAttribColor = "RollAttribColor";
  public static final String RollSkillColor = "RollSkillColor";
  public static final String RollSpellColor = "RollSpellColor";
  public static final String RollClcColor = "RollClcColor";
  public static final String RollCustomColor = "RollCustomColor";
  public static final String RollInfoColor = "RollInfoColor";
  public static final String DicePanelBackground = "DicePanelBackground";
  public static final String SpellSetupColor = "SpellSetupColor";
  public static final String MultiRollColor = "MultiRollColor";
  public static final String PlayerOptionColor = "PlayerOptionColor";
  public static final String IconNameInChatColor = "IconNameInChatColor";
  public static final String TargetIcon = "TargetIcon";
  public static final String DicePanelIcon = "DicePanelIcon";
  public static final String CharSheetIcon = "CharSheetIcon";
  public static final String DeadIcon = "DeadIcon";
  public static final String BloodiedIcon1 = "BloodiedIcon1";
  public static final String BloodiedIcon2 = "BloodiedIcon2";
  public static final String BloodiedIcon3 = "BloodiedIcon3";
  public static final String BloodiedIcon4 = "BloodiedIcon4";
  public static final String CurrentInitColor = "CurrentInitColor";
  public static final String CurrentTargetColor = "CurrentTargetColor";
  public static final String FriendlyIconColor = "FriendlyIconColor";
  public static final String HostileIconColor = "HostileIconColor";
  public static final String NeutralIconColor = "NeutralIconColor";
  public static final String FollowIconColor = "FollowIconColor";
  public static final String FlashColor = "FlashColor";
  public static final String HitFlashColor = "HitFlashColor";
  public static final String MissFlashColor = "MissFlashColor";
  public static final String CriticalHitFlashColor = "CriticalHitFlashColor";
  public static final String HealFlashColor = "HealFlashColor";
  public static final String HarmFlashColor = "HarmFlashColor";
  public static final String MeasuringColor = "MeasuringColor";
  public static final String TargetingColor = "TargetingColor";
  public static final String ThreatColor = "ThreatColor";
  public static final String ThreatColorHostile = "ThreatColorHostile";
  public static final String SelectedIconColor = "SelectedIconColor";
  public static final String SelectColor = "SelectColor";
  public static final String MapFocusedBorderColor = "MapFocusedBorderColor";
  public static final String MapUnfocusedBorderColor = "MapUnfocusedBorderColor";
  public static final String CalendarBorderColor = "CalendarBorderColor";
  public static final String RollBorderColor = "RollBorderColor";
  public static final String BrowseN = "BrowseN";
  public static final String BrowseH = "BrowseH";
  public static final String BrowseP = "BrowseP";
  public static final String BrowseS = "BrowseS";
  public static final String AmmoIcon = "AmmoIcon";
  public static final String SpellAmmoIcon = "SpellAmmoIcon";
  public static final String RollTitleColor = "RollTitleColor";
  public static final String BroadcastCheckIconN = "BroadcastCheckIconN";
  public static final String BroadcastCheckIconS = "BroadcastCheckIconS";
  public static final String HitImage = "HitImage";
  public static final String MissImage = "MissImage";
  public static final String SpellImage = "SpellImage";
  public static final String LevelUpImage = "LevelUpImage";
  public static final String CriticalHitImage = "CriticalHitImage";
  public static final String HealImage = "HealImage";
  public static final String HarmImage = "HarmImage";
  public static final String DuplicateIconColor = "DuplicateIconColor";
  public static final String SelectedIconNameBackgroundColor = "SelectedIconNameBackgroundColor";
  public static final String HealthGoodColor = "HealthGoodColor";
  public static final String HealthOkayColor = "HealthOkayColor";
  public static final String HealthBadColor = "HealthBadColor";
  public static final String HealthDangerColor = "HealthDangerColor";

  /**
   * Set on the first validKey call, after validKeys has been sorted in place, so the sort runs
   * only once.
   */
  private static boolean keysSorted = false;
  /**
   * Lookup table for validKey. The order written here does not matter because validKey sorts the
   * array before searching it, but a constant left out of this list is reported as invalid.
   */
  private static final String[] validKeys = new String[] {
    AdventureTreeIcon, AssignScriptH, AssignScriptN, AssignScriptP, AudioPause, AudioPlay, AudioStop,
    AwayFromKeyboardH,
    AwayFromKeyboardN, AwayFromKeyboardP, AwayFromKeyboardS, BattleBarH, BattleBarN, BattleBarP,
    BattleBarS, BoldN, BoldS, BroadcastH, BroadcastN, BroadcastP, BroadcastS, ButtonBackground,
    ButtonForeground, ButtonShadow, ButtonDarkShadow, ButtonHighlight, CalendarBack15Minutes, CalendarBack1Day,
    CalendarBack1Hour, CalendarBack1Minute, CalendarForward15Minutes, CalendarForward1Day,
    CalendarForward1Hour, CalendarForward1Minute, CampaignTreeBackground, CampaignTreeIcon,
    CharacterTreeIcon, CharSheetTexture, ChatAsH, ChatAsN, ChatAsP, ChatAsS, ChatBalloon,
    ChatPanelPauseN, ChatPanelPauseS, CheckBoxBackground, CheckBoxForeground, CheckBoxMenuItemBackground,
    CheckBoxMenuItemForeground, ClearScriptsH, ClearScriptsN, ClearScriptsP, ClientAwayTreeIcon,
    ClientChatTreeIcon, ClientGreenTreeIcon, ClientYellowTreeIcon, ClientRedTreeIcon, ClientParticipationH,
    ClientParticipationN,
    ClientParticipationP, ClientParticipationS, ClientTreeIcon, ConfirmMoveH, ConfirmMoveN, ConfirmMoveP,
    ConfirmMoveS, ConnectOffline,
    ConnectOfflineLocked, ConnectOnline, ConnectOnlineLocked, ConnectToMasterH, ConnectToMasterN, ConnectToMasterP,
    ConnectUser,
    Dice100SidesN, Dice100SidesS, Dice10SidesN, Dice10SidesS, Dice12SidesN, Dice12SidesS, Dice20SidesN,
    Dice20SidesS, Dice2SidesN, Dice2SidesS, Dice4SidesN, Dice4SidesS, Dice6SidesN, Dice6SidesS, Dice8SidesN,
    Dice8SidesS, DicePanelBackground, DicePanelCloseH, DicePanelCloseN, DicePanelCloseP, DicePanelMinusH,
    DicePanelMinusN,
    DicePanelMinusP, DicePanelPlusH, DicePanelPlusN, DicePanelPlusP, DisconnectFromMasterH, DisconnectFromMasterN,
    DisconnectFromMasterP, DocIcon, DocTreeIcon, EncounterIcon, EncounterTreeIcon, ExportCampaignMenu,
    ExportDiceMenu, FolderTreeIcon, FrameIcon, GarbageIcon, GifFileIcon, IconOffMap, IconToolbarTexture, ImageIcon,
    ImageTreeIcon, ImportCampaignMenu, ImportDiceMenu, InfoIcon, StampIcon, InventoryCarriedIcon, ItalicN,
    ItalicS, ItemTreeIcon, JpegFileIcon, LabelBackground, LabelForeground, ListBackground, ListForeground,
    ListPanelApply,
    ListPanelCancel, ListPanelDelete, ListPanelDown, ListPanelNew, ListPanelUp, MainBackground, MainBackgroundColor,
    MapIcon,
    MapLinkIcon, MapLinkTreeIcon, MapTreeIcon, MeasureH, MeasureN, MeasureP, MeasureS, MenuAcceleratorForeground,
    MenuBackground,
    MenuBarBackground, MenuBarForeground, MenuForeground, MenuItemAcceleratorForeground, MenuItemBackground,
    MenuItemForeground,
    MessageWaiting, MessageWaiting1, MessageWaiting2, MovieIcon, MovieTreeIcon, MultiListClear, MultiListDataNew,
    MultiListDelete, MultiListCopy, MultiListPaste, MultiListDown, MultiListExport, MultiListImport,
    MultiListNew, MultiListUp, NewScriptH, NewScriptN, NewScriptP, NoClientsH, NoClientsN, NoClientsP,
    NoClientsS,
    NotThemed, NoteIcon, NoteTreeIcon, NpcTreeIcon, OpenCampaignH, OpenCampaignMenu, OpenCampaignN, OpenCampaignP,
    OpenFileIcon,
    OptionPaneBackground, OptionPaneForeground, OptionPaneMessageForeground, PaintBiggerH, PaintBiggerN,
    PaintBiggerP,
    PaintBrushH, PaintBrushN, PaintBrushP, PaintBrushS, PaintEnableH, PaintEnableN, PaintEnableP, PaintEnableS,
    PaintEraseH, PaintEraseN,
    PaintEraseP, PaintEraseS, PaintSmallerH, PaintSmallerN, PaintSmallerP, PanelBackground, PanelForeground,
    PanelTexture,
    PartyIcon, PlayerIcon, PartyTreeIcon, PngFileIcon, ProgressBarBackground, ProgressBarForeground, PublicGameH,
    PublicGameN,
    PublicGameP, PublicGameS, RadioButtonBackground, RadioButtonForeground, RadioButtonH, RadioButtonMenuItemBackground,
    RadioButtonMenuItemForeground, RadioButtonN, RadioButtonP, RadioButtonS, RemoveScriptH, RemoveScriptN,
    RemoveScriptP, CloseButtonH, CloseButtonN, CloseButtonP, RollAttackButtonN, RollAttackButtonH,
    RollAttackButtonP,
    RollAttackColor, RollAttribButtonN, RollAttribButtonH, RollAttribButtonP, RollAttribColor, RollCheckButtonN,
    RollCheckButtonH,
    RollCheckButtonP, RollCheckColor, RollClcColor, RollClcButtonN, RollClcButtonH, RollClcButtonP, RollCustomButtonN,
    RollCustomButtonH, RollCustomButtonP, RollPowerButtonN, RollPowerButtonH, RollPowerButtonP, RollPowerAttackButtonN,
    RollPowerAttackButtonH, RollPowerAttackButtonP, RollCustomColor, RollInfoColor, RollDamageButtonN,
    RollDamageButtonH,
    RollDamageButtonP, RollInitButtonN, RollInitButtonH, RollInitButtonP, RollInitColor,
    RollSkillButtonN, RollSkillButtonH, RollSkillButtonP, RollSkillColor, RollSpellButtonN,
    RollSpellButtonH,
    RollSpellButtonP, RollSpellColor, RoundPanelClientDoneH, RoundPanelClientDoneN, RoundPanelClientDoneP,
    RoundPanelEventH,
    RoundPanelEventN, RoundPanelEventP, RoundPanelNextInitH, RoundPanelNextInitN, RoundPanelNextInitP,
    RoundPanelNextRoundH,
    RoundPanelNextRoundN, RoundPanelNextRoundP, RoundPanelPreviousInitH, RoundPanelPreviousInitN,
    RoundPanelPreviousInitP, RoundPanelPreviousRoundH, RoundPanelPreviousRoundN, RoundPanelPreviousRoundP,
    SaveCampaignAsMenu, SaveCampaignH, SaveCampaignMenu, SaveCampaignN, SaveCampaignP, SaveChatHistoryHtmlMenu,
    SaveChatHistoryTextMenu, SaveClientChatHistoryHtmlMenu, ScriptIcon, ScriptRunningH, ScriptRunningN,
    ScriptRunningP,
    ScrollBarBackground, ScrollBarDarkShadow, ScrollBarForeground, ScrollBarHighlight, ScrollBarShadow,
    ScrollBarThumb,
    ScrollBarThumbDarkShadow, ScrollBarThumbHighlight, ScrollBarThumbLightShadow, ScrollBarTrack,
    ScrollBarTrackHighlight,
    ScrollPaneBackground, SetupSpellMinusH, SetupSpellMinusN, SetupSpellMinusP, SetupSpellPlusH,
    SetupSpellPlusN, SetupSpellPlusP, ShowThreatH, ShowThreatN, ShowThreatP, ShowThreatS, SliderBackground,
    SliderForeground, SliderHighlight, SliderShadow, SoundIcon, SoundTreeIcon, SpellSetupColor,
    SplitPaneBackground,
    SplitPaneForeground, StartOfRound, StopScriptH, StopScriptN, StopScriptP, TabbedPaneBackground,
    TabbedPaneForeground,
    TabbedPaneSelected, TabbedPaneTabAreaBackground, TableBackground, TableForeground, TitledBorderTitleColor,
    ToggleButtonBackground,
    ToggleButtonForeground, ToolbarTexture, UnderlineN, UnderlineS, UnknownIcon, UrlIcon, UrlTreeIcon,
    ViewerMinusH, ViewerMinusN, ViewerMinusP, ViewerPlusH, ViewerPlusN, ViewerPlusP, ViewportBackground,
    ViewportTexture, ZoomMapH, ZoomMapN, ZoomMapP, ZoomMapS, ZoomMinusH, ZoomMinusN,
    ZoomMinusP, ZoomPlusH, ZoomPlusN, ZoomPlusP, MultiRollColor,
    EffectIcon, PlayerOptionColor, IconNameInChatColor, TargetIcon, DicePanelIcon, CharSheetIcon, DeadIcon,
    BloodiedIcon1, BloodiedIcon2, BloodiedIcon3, BloodiedIcon4, CurrentInitColor,
    CurrentTargetColor, FriendlyIconColor, HostileIconColor, NeutralIconColor, FollowIconColor, FlashColor,
    HitFlashColor, MissFlashColor, CriticalHitFlashColor, HealFlashColor, HarmFlashColor, MeasuringColor,
    TargetingColor, ThreatColor, ThreatColorHostile, SelectedIconColor, SelectColor,
    MapFocusedBorderColor, MapUnfocusedBorderColor, CalendarBorderColor, RollBorderColor, BrowseH, BrowseN,
    BrowseP, BrowseS, AmmoIcon, SpellAmmoIcon, RollTitleColor, BroadcastCheckIconN, BroadcastCheckIconS,
    HitImage, MissImage, SpellImage, LevelUpImage, CriticalHitImage, HealImage, HarmImage,
    SelectedIconNameBackgroundColor, DuplicateIconColor, HealthGoodColor, HealthOkayColor, HealthBadColor,
    HealthDangerColor
  };

  /**
   * Cache record for one image source. It keeps the full or size-capped image, the small and big
   * icons derived from it, and an optional texture. inJar is set only by the URL loader, and
   * clearImageCache uses it to decide which entries survive.
   */
  static class CachedImage {
    String fileName;
    /**
     * True for entries created from a URL; clearImageCache keeps these and disposes the rest.
     */
    boolean inJar;
    /**
     * Set when the source path is a directory and the image was built as an ImageIconSequence from
     * it.
     */
    boolean image_sequence;
    /**
     * The size cap used for the cached T_Image result, -1 meaning no cap. A request with a
     * different cap reloads the image, so toggling between two caps reloads on every switch.
     */
    int size;
    ImageIcon image;
    ImageIcon icon;
    ImageIcon bigIcon;
    TexturePaint texture;
    
    /**
     * Flushes the underlying Image of each icon so its pixel data can be released, then drops the
     * references. The texture field is left as it is; callers must remove the entry from
     * imageCache afterwards, as clearImageCache does.
     */
    public void dispose() {
      if( image != null ) {
        image.getImage().flush();
      }
      image = null;
      if( icon != null ) {
        icon.getImage().flush();
      }
      icon = null;
      if( bigIcon != null ) {
        bigIcon.getImage().flush();
      }
      bigIcon = null;
      fileName = null;
    }
  }
  /**
   * Theme overrides by key: a String value is read as a resource name or file path by the icon and
   * buffered-image getters, and a Color value is read by getThemeColour. Values of any other type
   * are ignored by every reader.
   */
  private static HashMap<String, Object> themeHash = new HashMap<String, Object>();

  /**
   * Reports whether key appears in validKeys. The array is sorted on first use because
   * Arrays.binarySearch needs sorted input; for example, validKey("BoldN") finds a match and
   * returns true.
   */
  public static boolean validKey( String key ) {
    if( !keysSorted ) {
      keysSorted = true;
      Arrays.sort( validKeys );
    }
    // binarySearch returns the match index, or a negative insertion point when the key is absent,
    // so only zero or above means found.
    return( Arrays.binarySearch( validKeys, key ) >= 0 );
  }

  /**
   * Full-size request with no cap, delegating with size -1.
   */
  public static ImageIcon loadImage( String fn, int type ) {
    return( loadImage( fn, type, -1 ) );
  }
  /**
   * Maps a content name to a local file and loads it. On the master side, FileUtil.addContent
   * builds the path; on a client, the name is looked up in ClientTop's file cache, and a miss
   * yields null after a debug note.
   */
  public static ImageIcon loadImage( String fn, int type, int size ) {
    // Boolean.getBoolean reads a JVM system property and is true only when that property equals
    // "true", ignoring case; if it is unset, this is false.
    if( Boolean.getBoolean( "raltaRen.isMaster" ) ) {
      return( loadLocalImage( FileUtil.addContent( fn ), type, size ) );
    }
    String cached = ClientTop.getInstance().getFileFromCache( fn );
    if( cached != null ) {
      return( loadLocalImage( cached, type, size ) );
    }
    // A client whose file cache has no copy of fn gets null here; callers must handle a missing
    // image.
    Mapper.updateDebug( "cache image not found: " + fn );
    return( null );
  }
  public static ImageIcon loadLocalImage( String fn, int type ) {
    return( loadLocalImage( fn, type, -1 ) );
  }
  /**
   * Loads an image from a file path or directory and caches it under that path string. The first
   * switch serves an existing entry and builds only the missing pieces; the second serves a newly
   * created entry. A null or empty path, or a path that does not exist or cannot be read, returns
   * null without storing anything, so a later call checks the disk again.
   */
  public static ImageIcon loadLocalImage( String fn, int type, int size ) {
    if( fn == null || fn.length() == 0 ) {
      return( null );
    }
    // tf is built before the cache lookup because both branches need it: the cached branch to tell
    // directories from files, and the new-entry branch to check existence.
    CachedImage ci = imageCache.get( fn );
    File tf = new File( fn );
    if( ci != null ) {
      switch( type ) {
      case T_Image:
        // The whole image is rebuilt when none is held, when the entry was built from a directory,
        // or when the cap differs from the one last used. For example, with 200x100 cached under
        // cap 64 (now 64x32), a second call with cap 64 reuses it, while a call with -1 reloads
        // the full 200x100.
        if( ci.image == null || ci.image_sequence || ci.size != size ) {
          // A directory becomes an ImageIconSequence built from that directory; a plain file
          // becomes a single ImageIcon.
          if( tf.isDirectory() ) {
            ci.image = new ImageIconSequence( tf );
            ci.image_sequence = true;
          } else {
            ci.image = new ImageIcon( fn );
          }
        }
        // The cap is recorded before scaling so the next call with the same cap skips the reload.
        ci.size = size;
        // Scaling happens only when a cap is given and either side exceeds it. The longer side is
        // set to the cap, and -1 lets the library keep the aspect ratio: a 200x100 image with cap
        // 64 becomes 64x32, and 100x300 becomes about 21x64.
        if( size != -1 && (ci.image.getIconWidth() > size || ci.image.getIconHeight() > size) ) {
          if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
            ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( size,
                                                                             -1,
                                                                             Image.SCALE_SMOOTH ) );
          } else {
            ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                             size,
                                                                             Image.SCALE_SMOOTH ) );
          }
        }
        return( ci.image );
      // The small icon is built once and then returned from the entry. It is scaled from ci.image,
      // so if a capped T_Image request ran first, the icon derives from that already-reduced
      // image.
      case T_Icon:
        if( ci.icon == null ) {
          if( ci.image == null ) {
            ci.image = new ImageIcon( fn );
          }
          // Orientation decides which side is pinned to 17; a square image takes the else branch
          // and is pinned by height, giving 17x17.
          if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
            ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( DefaultIconSize,
                                                                            -1,
                                                                            Image.SCALE_DEFAULT ) );
          } else {
            ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                            DefaultIconSize,
                                                                            Image.SCALE_DEFAULT ) );
          }
        }
        return( ci.icon );
      // Same as the small icon but with a longest side of 25, built once per entry.
      case T_BigIcon:
        if( ci.bigIcon == null ) {
          if( ci.image == null ) {
            ci.image = new ImageIcon( fn );
          }
          if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
            ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( BigIconSize,
                                                                               -1,
                                                                               Image.SCALE_DEFAULT ) );
          } else {
            ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                               BigIconSize,
                                                                               Image.SCALE_DEFAULT ) );
          }
        }
        return( ci.bigIcon );
      default:
        return( null );
      }
    } else {
      // A new entry is created only for a path that exists and is readable, and it is stored
      // before loading. If loading then fails, the entry stays in the map and later calls take the
      // cached branch.
      if( tf.exists() && tf.canRead() ) {
        ci = new CachedImage();
        ci.fileName = fn;
        ci.size = size;
        imageCache.put( fn, ci );
      } else {
        return( null );
      }
    }
    // Fresh-entry path: the entry holds no images yet, so every case loads from fn.
    switch( type ) {
    case T_Image:
      // A directory source marks the entry as a sequence, so the cached branch will rebuild it on
      // later T_Image calls.
      if( tf.isDirectory() ) {
        ci.image_sequence = true;
        ci.image = new ImageIconSequence( tf );
      } else {
        ci.image = new ImageIcon( fn );
      }
      // Same cap rule as the cached branch: a 300x150 file with cap 100 is stored and returned as
      // 100x50.
      if( size != -1 && (ci.image.getIconWidth() > size || ci.image.getIconHeight() > size) ) {
        if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
          ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( size,
                                                                           -1,
                                                                           Image.SCALE_SMOOTH ) );
        } else {
          ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                           size,
                                                                           Image.SCALE_SMOOTH ) );
        }
      }
      return( ci.image );
    // For a new entry the full image is loaded first, and the 17-pixel icon is scaled from it; the
    // full image stays in the entry for later T_Image or T_BigIcon use.
    case T_Icon:
      if( ci.image == null ) {
        ci.image = new ImageIcon( fn );
      }
      if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
        ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( DefaultIconSize,
                                                                        -1,
                                                                        Image.SCALE_DEFAULT ) );
      } else {
        ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                        DefaultIconSize,
                                                                        Image.SCALE_DEFAULT ) );
      }
      return( ci.icon );
    // The full image is loaded, and then the 25-pixel icon is scaled from it, with both kept in
    // the entry.
    case T_BigIcon:
      if( ci.image == null ) {
        ci.image = new ImageIcon( fn );
      }
      if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
        ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( BigIconSize,
                                                                           -1,
                                                                           Image.SCALE_DEFAULT ) );
      } else {
        ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                           BigIconSize,
                                                                           Image.SCALE_DEFAULT ) );
      }
      return( ci.bigIcon );
    default:
      return( null );
    }
  }
  /**
   * URL form of the full-size request with no cap.
   */
  public static ImageIcon loadImage( URL fn, int type ) {
    return( loadImage( fn, type, -1 ) );
  }
  /**
   * Loads from a URL, typically a classpath resource, caching under the URL's string form. Unlike
   * the file loader, there is no existence check and no directory handling; an entry is always
   * created and marked inJar so clearImageCache keeps it.
   */
  public static ImageIcon loadImage( URL fn, int type, int size ) {
    if( fn == null || fn.toString().length() == 0 ) {
      return( null );
    }
    CachedImage ci = imageCache.get( fn.toString() );
    if( ci != null ) {
      switch( type ) {
      case T_Image:
        // Only a missing image or a changed cap causes a reload here, because URL entries are
        // never sequences.
        if( ci.image == null || ci.size != size ) {
          ci.image = new ImageIcon( fn );
        }
        ci.size = size;
        if( size != -1 && (ci.image.getIconWidth() > size || ci.image.getIconHeight() > size) ) {
          if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
            ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( size,
                                                                             -1,
                                                                             Image.SCALE_SMOOTH ) );
          } else {
            ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                             size,
                                                                             Image.SCALE_SMOOTH ) );
          }
        }
        return( ci.image );
      case T_Icon:
        if( ci.icon == null ) {
          if( ci.image == null ) {
            ci.image = new ImageIcon( fn );
          }
          if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
            // URL-based icons are scaled with SCALE_SMOOTH, whereas file-based icons use
            // SCALE_DEFAULT, so the same picture can look slightly different depending on where it
            // was loaded from.
            ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( DefaultIconSize,
                                                                            -1,
                                                                            Image.SCALE_SMOOTH ) );
          } else {
            ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                            DefaultIconSize,
                                                                            Image.SCALE_SMOOTH ) );
          }
        }
        return( ci.icon );
      case T_BigIcon:
        if( ci.bigIcon == null ) {
          if( ci.image == null ) {
            ci.image = new ImageIcon( fn );
          }
          if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
            ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( BigIconSize,
                                                                               -1,
                                                                               Image.SCALE_SMOOTH ) );
          } else {
            ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                               BigIconSize,
                                                                               Image.SCALE_SMOOTH ) );
          }
        }
        return( ci.bigIcon );
      default:
        return( null );
      }
    } else {
      // The entry is stored before the image is read, so even an unreadable URL leaves an entry
      // behind.
      ci = new CachedImage();
      ci.fileName = fn.toString();
      ci.inJar = true;
      ci.size = size;
      imageCache.put( ci.fileName, ci );
    }
    switch( type ) {
    case T_Image:
      // A new URL entry loads from the URL and applies the same cap rule as the file loader.
      ci.image = new ImageIcon( fn );
      if( size != -1 && (ci.image.getIconWidth() > size || ci.image.getIconHeight() > size) ) {
        if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
          ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( size,
                                                                           -1,
                                                                           Image.SCALE_SMOOTH ) );
        } else {
          ci.image = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                           size,
                                                                           Image.SCALE_SMOOTH ) );
        }
      }
      return( ci.image );
    case T_Icon:
      if( ci.image == null ) {
        ci.image = new ImageIcon( fn );
      }
      if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
        ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( DefaultIconSize,
                                                                        -1,
                                                                        Image.SCALE_SMOOTH ) );
      } else {
        ci.icon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                        DefaultIconSize,
                                                                        Image.SCALE_SMOOTH ) );
      }
      return( ci.icon );
    case T_BigIcon:
      if( ci.image == null ) {
        ci.image = new ImageIcon( fn );
      }
      if( ci.image.getIconWidth() > ci.image.getIconHeight() ) {
        ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( BigIconSize,
                                                                           -1,
                                                                           Image.SCALE_SMOOTH ) );
      } else {
        ci.bigIcon = new ImageIcon( ci.image.getImage().getScaledInstance( -1,
                                                                           BigIconSize,
                                                                           Image.SCALE_SMOOTH ) );
      }
      return( ci.bigIcon );
    default:
      return( null );
    }
  }

  /**
   * Builds a TexturePaint from an image file and keeps it in that file's imageCache entry. An
   * existing entry for fn, whichever loader created it, is answered from its texture field without
   * reading the file again.
   */
  public static TexturePaint loadTexture( String fn ) {
    if( fn == null || fn.length() == 0 ) {
      return( null );
    }
    CachedImage ci = imageCache.get( fn );
    if( ci != null ) {
      return( ci.texture );
    }
    File tf = new File( fn );
    // Unlike loadLocalImage, this also requires a regular file, so a directory path returns null.
    if( tf.exists() && tf.isFile() && tf.canRead() ) {
      ci = new CachedImage();
      ci.fileName = fn;
      ci.image = null;
      ci.icon = null;
      ci.bigIcon = null;
      ci.texture = null;
      imageCache.put( fn, ci );
    } else {
      return( null );
    }
    // Any exception while building the texture is swallowed, leaving texture null. Because the
    // entry is already stored, later calls for the same path return that null from the cache.
    try {
      ImageIcon img = new ImageIcon( fn );
      // The picture is copied into a buffered image, because TexturePaint needs one and ImageIcon
      // holds a plain Image.
      BufferedImage bi = Util.createCompatibleImage( img.getIconWidth(), img.getIconHeight() );
      Graphics2D g2 = bi.createGraphics();
      g2.drawImage( img.getImage(), 0, 0, null );
      // The anchor rectangle matches the image size, so the texture tiles at the image's natural
      // size, starting from the user-space origin.
      ci.texture = new TexturePaint( bi, new Rectangle( 0, 0, img.getIconWidth(), img.getIconHeight() ) );
    } catch( Exception e ) {
      // Ignore it
    }
    return( ci.texture );
  }
  /**
   * Frees file-loaded images while keeping those loaded from URLs. It also empties the
   * BufferedImage and texture maps outright, including copies made from URL images, so the next
   * getters redraw them; imageIconCache is left as it is.
   */
  public static void clearImageCache() {
    Set<Map.Entry<String, CachedImage>> s = imageCache.entrySet();
    ArrayList<Map.Entry<String, CachedImage>> disposeList = new ArrayList<Map.Entry<String, CachedImage>>();
    // Images loaded from the jar are kept; everything else is disposed and removed
    for( Map.Entry<String, CachedImage> e : s ) {
      if( !e.getValue().inJar ) {
        disposeList.add( e );
      }
    }
    // Removal happens in a second pass because removing from a HashMap while iterating over its
    // entrySet would throw ConcurrentModificationException.
    for( Map.Entry<String, CachedImage> e : disposeList ) {
      e.getValue().dispose();
      imageCache.remove( e.getKey() );
    }
    bufferedImageCache.clear();
    textureCache.clear();
  }

  /**
   * Returns a texture for a theme key, falling back to the default path. A hit in textureCache
   * under the key wins; otherwise a BufferedImage is fetched and wrapped in a TexturePaint sized
   * to the image.
   */
  public static TexturePaint getTexture( String key, String path ) {
    TexturePaint tp = textureCache.get( key );
    if( tp != null ) {
      return( tp );
    }
    BufferedImage bi = null;
    // The NotThemed key bypasses theme lookup and the key-based buffered cache, so the image is
    // fetched and cached by path alone.
    if( !NotThemed.equals( key ) ) {
      bi = getBufferedImage( key, path );
    } else {
      bi = getBufferedImage( path );
    }
    if( bi != null ) {
      // Null when no image could be loaded; the anchor rectangle equals the image size, so the
      // image tiles at its natural scale.
      tp = new TexturePaint( bi, new Rectangle( 0, 0, bi.getWidth(), bi.getHeight() ) );
    }
    return( tp );
  }
  /**
   * Path-only texture: textureCache is checked under the path, and then the path's BufferedImage
   * is wrapped.
   */
  public static TexturePaint getTexture( String path ) {
    TexturePaint tp = textureCache.get( path );
    if( tp != null ) {
      return( tp );
    }
    BufferedImage bi = getBufferedImage( path );
    if( bi != null ) {
      tp = new TexturePaint( bi, new Rectangle( 0, 0, bi.getWidth(), bi.getHeight() ) );
    }
    return( tp );
  }

  /**
   * Returns a buffered copy of the themed image for key, caching it under key. A String override
   * in themeHash is tried first as a resource and then as a file; without one, the default path is
   * loaded through getIcon(path).
   */
  public static BufferedImage getBufferedImage( String key, String path ) {
    BufferedImage bi = bufferedImageCache.get( key );
    if( bi != null ) {
      return( bi );
    }
    // The instanceof test also rejects null and Color values, so a key themed with a colour falls
    // through to the default path.
    Object s = themeHash.get( key );
    ImageIcon ii = null;
    if( s != null && s instanceof String ) {
      try {
        // getResource resolves a name starting with "/" from the classpath root and anything else
        // relative to this class's package. A hit goes through the URL loader, which caches it as
        // inJar.
        Object o = ic.getClass().getResource( (String) s );
        if( o != null ) {
          if( o instanceof String ) {
            ii = loadLocalImage( (String) o, T_Image );
          } else {
            ii = loadImage( (URL) o, T_Image );
          }
        } else {
          // No matching resource, so the override is treated as a file system path.
          ii = loadLocalImage( (String) s, T_Image );
        }
      }
      catch( NullPointerException e ) {
        // If the lookup throws NullPointerException, the override is retried as a file; if that
        // also throws, the default path is used.
        try {
          ii = loadLocalImage( (String) s, T_Image );
        }
        catch( NullPointerException ex ) {
          ii = getIcon( path );
        }
      }
    } else {
      ii = getIcon( path );
    }
    // The loaded icon is drawn into a new compatible image of the same size, and only a successful
    // copy is cached. When nothing loaded, null is returned and nothing is stored, so the next
    // call tries again.
    if( ii != null ) {
      bi = Util.createCompatibleImage( ii.getIconWidth(), ii.getIconHeight() );
      Graphics2D g2 = bi.createGraphics();
      g2.drawImage( ii.getImage(), 0, 0, null );
      bufferedImageCache.put( key, bi );
    }
    return( bi );
  }
  /**
   * Returns a scaled copy of src kept under key. The longer side is fitted to the matching side of
   * dim: a 100x50 src with dim 40x40 becomes 40x20, and a square src is fitted by height. Once a
   * key is stored, later calls return the first result, whatever src and dim they pass.
   */
  public static ImageIcon getImageIcon( String key, ImageIcon src, Dimension dim ) {
    ImageIcon ii = imageIconCache.get( key );
    if( ii == null ) {
      if( src.getIconWidth() > src.getIconHeight() ) {
        ii = new ImageIcon( src.getImage().getScaledInstance( dim.width,
                                                              -1,
                                                              Image.SCALE_SMOOTH ) );
      } else {
        ii = new ImageIcon( src.getImage().getScaledInstance( -1,
                                                              dim.height,
                                                              Image.SCALE_SMOOTH ) );
      }
      imageIconCache.put( key, ii );
    }
    return( ii );
  }
  /**
   * Returns only what getImageIcon or putImageIcon stored under key; a missing key gives null and
   * nothing is loaded.
   */
  public static ImageIcon getImageIcon( String key ) {
    return( imageIconCache.get( key ) );
  }
  /**
   * Stores or replaces the icon for key; a later getImageIcon(key, src, dim) then returns this
   * icon instead of scaling src.
   */
  public static void putImageIcon( String key, ImageIcon img ) {
    imageIconCache.put( key, img );
  }
  /**
   * Returns a buffered copy of the image at path, cached under the path string. The classpath
   * folder /icons is tried first, then path as a file; on NullPointerException, the file path is
   * retried, and then "icons/" plus path relative to the working directory.
   */
  public static BufferedImage getBufferedImage( String path ) {
    BufferedImage bi = bufferedImageCache.get( path );
    if( bi != null ) {
      return( bi );
    }
    ImageIcon img = null;
    try {
      Object o = ic.getClass().getResource( "/icons/"+path );
      if( o != null ) {
        if( o instanceof String ) {
          img = loadLocalImage( (String) o, T_Image );
        } else {
          img = loadImage( (URL) o, T_Image );
        }
      } else {
        // When there is no classpath resource, the path is treated as a file name, relative to the
        // working directory unless it is absolute.
        img = loadLocalImage( path, T_Image );
      }
    }
    catch( NullPointerException e ) {
      try {
        img = loadLocalImage( path, T_Image );
      }
      catch( NullPointerException eex ) {
        try {
          img = loadLocalImage( "icons/"+path, T_Image );
        }
        catch( NullPointerException e1 ) {
        }
      }
    }
    if( img != null ) {
      // Unlike the keyed overload, this copy asks for a premultiplied-alpha ARGB image, so the
      // copy keeps transparency.
      bi = Util.createCompatibleImage( img.getIconWidth(), img.getIconHeight(), BufferedImage.TYPE_INT_ARGB_PRE );
      Graphics2D g2 = bi.createGraphics();
      g2.drawImage( img.getImage(), 0, 0, null );
      bufferedImageCache.put( path, bi );
    }
    return( bi );
  }

  /**
   * Full-size themed icon: a String override for key is tried as a resource and then as a file;
   * otherwise, or if both attempts throw NullPointerException, getIcon(path) is used. Results come
   * from the loaders' caches, so the same override path is loaded only once.
   */
  public static ImageIcon getIcon( String key, String path ) {
    Object s = themeHash.get( key );
    if( s != null && s instanceof String ) {
      try {
        Object o = ic.getClass().getResource( (String) s );
        if( o != null ) {
          if( o instanceof String ) {
            return( loadLocalImage( (String) o, T_Image ) );
          } else {
            return( loadImage( (URL) o, T_Image ) );
          }
        } else {
          return( loadLocalImage( (String) s, T_Image ) );
        }
      }
      catch( NullPointerException e ) {
        try {
          return( loadLocalImage( (String) s, T_Image ) );
        }
        catch( NullPointerException ex ) {
          return( getIcon( path ) );
        }
      }
    } else {
      return( getIcon( path ) );
    }
  }
  /**
   * Full-size default icon, looked up as "/icons/" plus path on the classpath, then as a file,
   * with the same NullPointerException fallbacks as getBufferedImage(path). It returns null when
   * nothing is found.
   */
  public static ImageIcon getIcon( String path ) {
    ImageIcon img = null;
    try {
      Object o = ic.getClass().getResource( "/icons/"+path );
      if( o != null ) {
        if( o instanceof String ) {
          img = loadLocalImage( (String) o, T_Image );
        } else {
          img = loadImage( (URL) o, T_Image );
        }
      } else {
        img = loadLocalImage( path, T_Image );
      }
    }
    catch( NullPointerException e ) {
      try {
        img = loadLocalImage( path, T_Image );
      }
      catch( NullPointerException eex ) {
        try {
          img = loadLocalImage( "icons/"+path, T_Image );
        }
        catch( NullPointerException e1 ) {
        }
      }
    }
    return( img );
  }

  /**
   * Themed 17-pixel icon, resolved like getIcon(key, path) but through T_Icon. A resource hit is
   * scaled with SCALE_SMOOTH and a file hit with SCALE_DEFAULT.
   */
  public static ImageIcon getSmallIcon( String key, String path ) {
    Object s = themeHash.get( key );
    if( s != null && s instanceof String ) {
      try {
        URL u = ic.getClass().getResource( (String) s );
        if( u != null ) {
          return( loadImage( u, T_Icon ) );
        }
        return( loadLocalImage( (String) s, T_Icon ) );
      }
      catch( NullPointerException e ) {
        try {
          return( loadLocalImage( (String) s, T_Icon ) );
        }
        catch( NullPointerException ex ) {
          return( getSmallIcon( path ) );
        }
      }
    } else {
      return( getSmallIcon( path ) );
    }
  }
  /**
   * Default 17-pixel icon from /icons on the classpath, then from the file path, then from icons/
   * under the working directory if a NullPointerException interrupts the earlier attempts.
   */
  public static ImageIcon getSmallIcon( String path ) {
    ImageIcon img = null;
    try {
      URL u = ic.getClass().getResource( "/icons/"+path );
      if( u != null ) {
        img = loadImage( u, T_Icon );
      } else {
        img = loadLocalImage( path, T_Icon );
      }
    }
    catch( NullPointerException e ) {
      try {
        img = loadLocalImage( path, T_Icon );
      }
      catch( NullPointerException eex ) {
        try {
          img = loadLocalImage( "icons/"+path, T_Icon );
        }
        catch( NullPointerException e1 ) {
        }
      }
    }
    return( img );
  }
  /**
   * Themed 25-pixel icon, resolved like getSmallIcon(key, path) but through T_BigIcon.
   */
  public static ImageIcon getBigIcon( String key, String path ) {
    Object s = themeHash.get( key );
    if( s != null && s instanceof String ) {
      try {
        URL u = ic.getClass().getResource( (String) s );
        if( u != null ) {
          return( loadImage( u, T_BigIcon ) );
        }
        return( loadLocalImage( (String) s, T_BigIcon ) );
      }
      catch( NullPointerException e ) {
        try {
          return( loadLocalImage( (String) s, T_BigIcon ) );
        }
        catch( NullPointerException ex ) {
          return( getBigIcon( path ) );
        }
      }
    } else {
      return( getBigIcon( path ) );
    }
  }
  /**
   * Default 25-pixel icon, with the same lookup order and fallbacks as getSmallIcon(path).
   */
  public static ImageIcon getBigIcon( String path ) {
    ImageIcon img = null;
    try {
      URL u = ic.getClass().getResource( "/icons/"+path );
      if( u != null ) {
        img = loadImage( u, T_BigIcon );
      } else {
        img = loadLocalImage( path, T_BigIcon );
      }
    }
    catch( NullPointerException e ) {
      try {
        img = loadLocalImage( path, T_BigIcon );
      }
      catch( NullPointerException eex ) {
        try {
          img = loadLocalImage( "icons/"+path, T_BigIcon );
        }
        catch( NullPointerException e1 ) {
        }
      }
    }
    return( img );
  }

  /**
   * Adds or replaces a theme value and returns true only when the key had no earlier non-null
   * value. A replacement still takes effect, except for BufferedImages already cached under the
   * key, which are kept until clearImageCache.
   */
  public static boolean addThemeElement( String key, Object value ) {
    return( themeHash.put( key, value ) == null );
  }
  /**
   * Convenience form that builds the fallback from 0 to 255 RGB components, for example 255, 0, 0
   * for pure red.
   */
  public static ColorUIResource getThemeColour( String key, int r, int g, int b ) {
    return( getThemeColour( key, new Color( r, g, b ) ) );
  }
  /**
   * Returns the theme's Color for key if one is set, otherwise the fallback. Any Color, including
   * a ColorUIResource, is returned wrapped in a new ColorUIResource, which Swing treats as a
   * look-and-feel value that may be replaced when the UI is updated. A non-Color fallback, or
   * null, gives null.
   */
  public static ColorUIResource getThemeColour( String key, Object c ) {
    Object tc = themeHash.get( key );
    if( tc != null && tc instanceof Color ) {
      return( new ColorUIResource( (Color) tc ) );
    }
    if( c != null ) {
      if( c instanceof Color ) {
        return( new ColorUIResource( (Color) c ) );
      }
      if( c instanceof ColorUIResource ) {
        return( (ColorUIResource) c );
      }
    }
    return( null );
  }
  
  /**
   * Single-line form: fits name as one string, without splitting it.
   */
  public static Font pickBestFont( Dimension target, String name, Graphics2D g2 ) {
    return( pickBestFont( target, name, g2, null ) );
  }
  /**
   * Chooses a font from iconFonts for drawing name inside target. When list is given, it is
   * cleared and filled with one or two padded lines, which the caller then draws; the font is
   * sized so the widest line fits the width. Measuring starts at 24 points and moves up or down
   * from there.
   */
  public static Font pickBestFont( Dimension target, String name, Graphics2D g2, LinkedList<String> list ) {
    if( list != null ) {
      list.clear();
      // Searches outward from the middle byte of name for the nearest space or hyphen on each
      // side. lidx stops at index 0 and ridx at the length when none is found.
      byte[] b = name.getBytes();
      int sidx = b.length/2;
      int lidx = sidx;
      int ridx = sidx;
      for( ;lidx>0 && b[lidx]!=' ' && b[lidx]!='-'; lidx-- ) ;
      for( ;ridx<b.length && b[ridx]!=' ' && b[ridx]!='-'; ridx++ ) ;
      // No separator on either side, so the whole name becomes one line. A separator at index 0
      // also counts as none here, because lidx has reached 0.
      if( lidx <= 0 && ridx >= b.length ) {
        list.add( " "+name+" " );
      } else {
        // The nearer separator wins. For "Hill Giant", the middle is index 5, lidx=4 and ridx=10,
        // so the left split gives " Hill " and " Giant "; the split character appears at the end
        // of the first line and at the start of the second.
        if( sidx - lidx < ridx - sidx ) {
          list.add( " "+name.substring( 0, lidx+1 ) );
          list.add( name.substring( lidx )+" " );
        } else if( ridx - sidx < sidx - lidx ) {
          list.add( " "+name.substring( 0, ridx+1 ) );
          list.add( name.substring( ridx )+" " );
        } else if( lidx == ridx ) {
          list.add( " "+name.substring( 0, lidx+1 ) );
          list.add( name.substring( ridx )+" " );
        } else {
          list.add( " "+name+" " );
        }
      }
    }
    // The render context from g2 makes the measured bounds match how the string will be drawn on
    // that surface.
    FontRenderContext frc = g2.getFontRenderContext();
    Font f = iconFonts[FontStart];
    Font bestFont = f;
    // Without a list, name is measured as one line; with a list, the widest line is measured.
    if( list == null ) {
      Rectangle2D sb = f.getStringBounds( name, frc );
      // If the text fits at 24 points, it tries larger sizes; otherwise it falls to the shrinking
      // loop.
      if( sb.getWidth() < target.getWidth() ) {
        for( int i = FontStart+1; i < iconFonts.length; i++ ) {
          // Growth stops once the last accepted font's bounds are taller than a quarter of the
          // target height, so that font may itself exceed the quarter. For a 120x80 target, the
          // limit is 20; if the 24-point bounds are 28 high, the 24-point font is returned. A font
          // wider than the target also stops growth, and the last narrower one is kept.
          if( sb.getHeight() > target.getHeight()/4.0 ) {
            return( bestFont );
          } else {
            f = iconFonts[i];
            sb = f.getStringBounds( name, frc );
            if( sb.getWidth() > target.getWidth() ) {
              // This font's too wide
              return( bestFont );
            } else {
              bestFont = f;
            }
          }
        }
      } else {
        // Steps down from 22 to 10 points and returns the first size whose width fits. If none
        // fits, the loop ends with the 10-point font, which is returned even though it is still
        // too wide.
        for( int i = FontStart-1; i >= 0; i-- ) {
          f = iconFonts[i];
          sb = f.getStringBounds( name, frc );
          if( sb.getWidth() < target.getWidth() ) {
            // This font width fits
            return( f );
          } else {
            bestFont = f;
          }
        }
      }
    } else {
      // The widest line at 24 points decides the size for all lines. The list always holds at
      // least one line here, so max_sb is set before it is used.
      Rectangle2D max_sb = null;
      String max_s = null;
      for( String s : list ) {
        // Get bounds of longest string
        Rectangle2D sb = f.getStringBounds( s, frc );
        if( max_sb == null || sb.getWidth() > max_sb.getWidth() ) {
          max_sb = sb;
          max_s = s;
        }
      }
      // Same growth and shrink rules as the single-string case, but each step measures only the
      // line that was widest at 24 points.
      if( max_sb.getWidth() < target.getWidth() ) {
        for( int i = FontStart+1; i < iconFonts.length; i++ ) {
          if( max_sb.getHeight() > target.getHeight()/4.0 ) {
            return( bestFont );
          } else {
            f = iconFonts[i];
            max_sb = f.getStringBounds( max_s, frc );
            if( max_sb.getWidth() > target.getWidth() ) {
              // This font's too wide
              return( bestFont );
            } else {
              bestFont = f;
            }
          }
        }
      } else {
        for( int i = FontStart-1; i >= 0; i-- ) {
          f = iconFonts[i];
          max_sb = f.getStringBounds( max_s, frc );
          if( max_sb.getWidth() < target.getWidth() ) {
            // This font width fits
            return( f );
          } else {
            bestFont = f;
          }
        }
      }
    }
    return( bestFont );
  }
  /**
   * Picks the largest font whose single-line width fits in the target width less 6; a target 56
   * wide gives a limit of 50. Growth also stops when the last accepted font's height exceeds that
   * same width-based limit, and if nothing fits when shrinking, the 10-point font is returned.
   */
  public static Font pickLargestFont( Dimension target, String name, Graphics2D g2 ) {
    FontRenderContext frc = g2.getFontRenderContext();
    Font f = iconFonts[FontStart];
    Font bestFont = f;
    Rectangle2D sb = f.getStringBounds( name, frc );
    double targetSize = target.getWidth()-6;
    if( sb.getWidth() < targetSize ) {
      for( int i = FontStart+1; i < iconFonts.length; i++ ) {
        if( sb.getHeight() > targetSize ) {
          return( bestFont );
        } else {
          f = iconFonts[i];
          sb = f.getStringBounds( name, frc );
          if( sb.getWidth() > targetSize ) {
            // This font's too wide
            return( bestFont );
          } else {
            bestFont = f;
          }
        }
      }
    } else {
      for( int i = FontStart-1; i >= 0; i-- ) {
        f = iconFonts[i];
        sb = f.getStringBounds( name, frc );
        if( sb.getWidth() < targetSize ) {
          // This font width fits
          return( f );
        } else {
          bestFont = f;
        }
      }
    }
    return( bestFont );
  }
  /**
   * Loads an image without using imageCache. On the master, path is used directly; on a client, it
   * is first mapped through ClientTop's file cache.
   */
  public static ImageIcon loadImage( String path ) {
    if( Boolean.getBoolean( "raltaRen.isMaster" ) ) {
      return( new ImageIcon( path ) );
    }
    return( new ImageIcon( ClientTop.getInstance().getFileFromCache( path ) ) );
  }
  /**
   * Buffered-image form of the same split: the master reads path as given, while a client reads
   * the copy named by the client file cache. Either way, the result goes through
   * getBufferedImage(path) and is cached under the path string it receives.
   */
  public static BufferedImage loadBufferedImage( String path ) {
    if( Boolean.getBoolean( "raltaRen.isMaster" ) ) {
      return( getBufferedImage( path ) );
    }
    return( getBufferedImage( ClientTop.getInstance().getFileFromCache( path ) ) );
  }
}
