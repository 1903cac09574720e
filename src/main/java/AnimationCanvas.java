/*
 * Runs a script-driven full-screen game: a thread loops over updateState and a synchronous repaint
 * about ten times a second, and updateState dispatches on the state field. Several states resume a
 * 16-bit stack interpreter (runScript) over code and word memory loaded from the "/s" resource.
 * Its native calls in executeOp either change the scene at once or push a UI state and make the
 * interpreter yield. UI states such as dialogue, choice lists, transitions and the key-press mini
 * game read their arguments from the operand stack and push results back before popState returns
 * control to the script. Script and engine also share the registers array, which saveGame writes
 * to the record store together with chosen ranges of word memory. Display objects live in 31
 * slot-indexed arrays of palette-coded frames, advanced by updateAnimations and drawn by
 * paintLayers, and initGame must run from the splash state before anything else reads resources.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;


/**
 * Full-screen canvas that runs a 16-bit stack script. stack is the operand stack and
 * stackTop the index of its top, frameBase is the base of the current locals, charBuffer is
 * the script's word memory and byteBuffer holds the code.
 * <p>
 * FullCanvas takes the whole screen but does not accept commands, so name entry uses a separate
 * Form. That form's OK command comes back to this class through CommandListener.
 * <p>
 * Holds up to 31 display objects as parallel arrays indexed by slot, with register 25 mirroring
 * the live count.
 */
public final class AnimationCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Loaded by loadResources as raw bytes; pc walks it one instruction at a time, and every
     * multi-byte operand is stored low byte first, so bytes 0x34 0x12 encode 0x1234. A null buffer
     * here makes runScript throw on its first read, and the catch then stops the run loop.
     */
    private byte byteBuffer[];
    /**
     * Word memory loaded right after the code in the same resource. Word 2 holds the start of the
     * debug symbol table that runScript's exception handler walks, and strings read by loadText,
     * dialogue and the report are stored as a length word followed by that many characters.
     */
    private char charBuffer[];
    /**
     * Holds both operand values and locals: callFunction makes frameBase the top at call time and
     * reserves locals above it, so local n lives at stack[frameBase + n]. Nothing here checks the
     * 128-slot bound.
     */
    private int[] stack = new int[128];
    /**
     * Each call frame takes five ints starting at frameIndex: return pc, saved frameBase, flags,
     * tag and stack floor, so 80 ints allow 16 nested frames.
     */
    private int frames[] = new int[80];
    /**
     * Index of the next opcode in byteBuffer. When a native yields, runScript leaves pc just past
     * that instruction, so the next runScript call resumes exactly where the script stopped.
     */
    private int pc;
    /**
     * Index of the top element, not a count: push pre-increments, so after resetScript the first
     * pushed value lands in stack[1] and stack[0] is never written by push.
     */
    private int stackTop;
    /**
     * resetScript clears it, and runScript returns it whenever executeOp reports that the script
     * must yield.
     */
    private int returnValue;
    /**
     * Base of the current frame's locals in stack. Opcode 34 reads stack[frameBase] itself, and
     * opcodes 40 and 41 use that value as a base address into charBuffer.
     */
    private int frameBase;
    /**
     * Offset of the current frame's five ints in frames; resetScript sets it to 0, callFunction
     * adds 5 and returnFromCall subtracts 5.
     */
    private int frameIndex;
    /**
     * Selects the per-tick logic in updateState and the drawing in paintScreen: 0 splash, 1 script
     * with particles, 2 main menu, 3 play, 4 pause, 5 about text, 6 help text, 7 and 8
     * transitions, 9 dialogue, 10 list, 11 key mini game, 12 grid list, 13 name screen, 14
     * read-only name, 15 name report, 17 ending scroll, 18 name check before play.
     */
    private int state = 0;
    /**
     * Shared between script and engine: natives 7, 8 and 10 read and write any index. The engine
     * uses, among others, 0 word-block base, 1 transition countdown, 3 to 5 dialogue address,
     * position and end, 6 speaker, 7 pose, 9 hour, 10 entry count, 11 lines per entry, 12
     * background mode, 13 timer index, 17 bar level, 18 difficulty, 19 transition type, 20 to 24
     * figure settings, 25 slot count, 27 place, 31 time-up flag, 32 printed number.
     */
    private int registers[] = new int[68];
    /**
     * Indexed by registers[13]; listTimer starts from the chosen entry and drawChoices divides by
     * it to size the gauge, so every entry that can be chosen must be non-zero.
     */
    private final int[] timerTicks = {50, 100, 150, 200};
    /**
     * Ticks left on a timed list. State 10 decrements it each tick after the list loads; when it
     * reaches 0 the current cursor is pushed as the answer, exactly as if the player had
     * confirmed.
     */
    private int listTimer;
    /**
     * DirectGraphics manipulation values used when drawing images and pixels: a flip (8192
     * horizontal, 16384 vertical) plus a rotation of 90, 180 or 270 degrees counter-clockwise.
     */
    public static final int manipulations[] = {
        0, 8192, 16384, 24576, 8462, 270, 90, 8282 };

    /**
     * Return targets for popState; pushState writes the current state here before switching, so
     * overlay screens such as pause, help and lists can hand control back to whatever state opened
     * them.
     */
    private int[] stateStack = new int[10];
    /**
     * Count of saved states. resetStateDepth sets it to 0 without touching state, so the caller
     * must also choose the next state.
     */
    private int stateDepth = 0;
    /**
     * Refreshed by updateClock every 16 ticks and shown by drawHud, so the clock can lag the real
     * time by up to about 1.6 seconds.
     */
    private int hour;
    /**
     * Minute of the real clock; drawHud pads values below 10 with a leading zero digit.
     */
    private int minute;
    /**
     * paint sets this font on the Graphics each frame, and drawWrappedChars measures character
     * widths with the same font, so the wrapping matches what drawChars actually draws.
     */
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Replaced by loadHeroName at start-up, by loadGame and by commandAction; dialogue copies it
     * cell by cell into the glyph grid, and buildNameReport sums its characters to pick the report
     * figures.
     */
    private String heroName = "雪鲤鱼";
    /**
     * The Graphics passed to the current paint call, cached so every draw helper can use it; the
     * helpers are only called from within paint.
     */
    private Graphics graphics;
    /**
     * Graphics of screenBuffer, obtained when effect 7 creates the buffer and reused while the
     * buffer exists.
     */
    private Graphics bufferGraphics;
    /**
     * Off-screen copy of a wave layer, sized to that layer's frame when effect 7 first runs.
     * setObjectType with type 7 drops it, so the next wave layer allocates a buffer of its own
     * size.
     */
    private Image screenBuffer;
    /**
     * Nokia DirectGraphics view of the current Graphics, rebuilt each paint; drawPixelBlock and
     * drawTransformedImage draw through it.
     */
    private DirectGraphics directGraphics;
    /**
     * DirectGraphics view of bufferGraphics, used to copy ARGB pixels into screenBuffer.
     */
    private DirectGraphics bufferDirectGraphics;
    /**
     * Number of ticks each transition type lasts; natives 1 and 2 load registers[1] from it and
     * states 7 and 8 count that register down to 0.
     */
    private final int[] transitionSteps = {4, 4, 4, 4};
    /**
     * Cell widths of the two digit strips spriteImages[4] and spriteImages[5]; drawFrameSprite
     * clips to one cell and shifts the strip by frame times this width.
     */
    private final int[] digitWidths = {7, 12};
    private final int[] digitHeights = {9, 18};
    private Date clockDate;
    private Calendar calendar;
    /**
     * Shown by states 13 and 18 through Display.setCurrent; commandAction brings the canvas back
     * when its command fires.
     */
    private final Form nameForm = new Form("输入玩家名");
    /**
     * The third argument caps input at 5 characters. If
     * heroName is longer than 5, the TextField constructor throws IllegalArgumentException and
     * the canvas cannot be built.
     */
    private TextField nameField = new TextField("名字", heroName, 5, TextField.ANY);
    /**
     * The only command added to the form, so commandAction treats any command as confirmation
     * without checking which one arrived.
     */
    private Command okCommand = new Command("确定", Command.ITEM, 1);

    /**
     * Pixel widths at which image slices are clipped: index 3 splits uiImages[3] for the border, 5
     * splits the bottom bar pieces of uiImages[5], and 6 splits uiImages[6] into its upper and
     * lower parts.
     */
    private final int[] edgeInsets = {
            0, 0, 0, 20, 0, 19, 4, 0
    };
    /**
     * Indexed by tickCount & 3, so the main menu marker pulses 0, 1, 2, 1; a value above 0 draws a
     * second copy of the marker 17 * (2 - value) pixels away.
     */
    private final int[] markerOffsets = {
            0, 1, 2, 1
    };
    /**
     * Shown in state 6 by drawWrappedText, which breaks lines at each newline and wherever the
     * next character would pass 150 pixels.
     */
    public String helpText = "游戏描述：\n" +
            "本游戏是以大都市为背景的恋爱养成类游戏。游戏背景贴近现实生活，玩家将扮演一个失去记忆的青年男士，遇到7位身份迥异、性格不同的美女，在和他们的交往中逐渐解开自己的神秘背景。最后是抱得美人归还是郁闷一生，全由玩家来掌握。游戏采用了先进的图形引擎，加上即时的时间系统，定能给你耳目一新的全新游戏体验。\n游戏规则：\n" +
            "活动状态下满5分钟为一个时间段(主菜单状态下不计算)，一个时间段正常情况下玩家有20单位体力，进入主地点消耗2单位体力，进入副地点消耗1单位体力；体力为0或当前时间段结束时晕倒回家，进入下个时间段，体力分别恢复至15单位、18单位；也可以在家中选择休息，直接进入下个时间段，恢复所有体力。\n游戏操作：\n左软键：打开游戏菜单/确定选择；\n右软键：打开地点选择菜单；\n片头动画中按数字键5可跳至菜单；\n导航键上/数字键2：菜单及选项往上；\n导航键下/数字键8：菜单及选项往下；\n导航键左/数字键4：选项往左；\n导航键右/数字键6：选项往右；\n导航键中/数字键5：确认继续；\n对话中长按确认继续键可快速跳过对话。";
    /**
     * Shown in state 5 with the same wrapping and scrolling as the help text.
     */
    public String aboutText = "版权所有：\n青鸟工作室\n \n示例发行公司代理发行\n发行商网站:http://www.publisher.example\n客服电话:000-00000000\n客服EMAIL:support@publisher.example\n \n策划：张三\n程序设计：李四\n美术设计：王五";
    /**
     * 各结局的文字
     */
    public String[] endingTexts = {
            "1年后，我和诗雯结婚了，婚后，我们买下了雨雯餐厅附近的所有地产，和雨雯一起开了一条食品街，闻名全国，端木家族的实力又增大了。一天，雨雯说，我要去探索新的世界，店就先交给你们了，给我看好哦，就莫名的消失了，据端木家的情报人员说，经常在世界最危险的角落见到她，不过好在有端木家的支持，令她的冒险事业节节成功。雨雯的父母7年后相继去世，而我则顺理成章的接替了家长的位置，驾驭着整个家族。诗雯，居然又生了一对双胞胎！不过这次是龙凤胎，希望他俩继承我们的“文成武德”………",
            "从此我和雨雯一起浪迹天涯海角，研究世间万物，风土人情。我们一起发表过很多文章，经历过很多生死，却隐姓埋名，享受着一个普通探险者的自由。这期间，诗雯接受了面馆，把它发展成了一个超大的餐饮集团，继承了端木家的事业；端木家族暗中帮助了我们很多次，使我们度过很多危急时刻。在南美洲原始森林的一次探险中，一种剧毒的植物最终夺走了雨雯的生命。之后几年，我继续她的遗志，完成了对全球生态的一次考察，又回到她去世的地方，定居下来。我们都没有再回到我们相识的城市，虽然那里有很好吃的面，很好的小吃，我们的心，是属于这颗星球，属于世间万物的。",
            "我们第二天就搬到了一起……这种激烈燃烧的感情，持续时间却远远超乎了我们的想象。那段日子里，我们的生活无忧无虑，只有……爱。现在想起来，我还有点为自己的疯狂和采梦的“需求”吃惊。最终，我们的感情渐渐平淡下来…………我们走向了爱情的坟墓，婚姻。奇怪的是，坟墓中的生活也不错，采梦做上了家庭主妇，是人人羡慕的老婆；而我在她的支持下努力工作，一个人赚2个人的钱。有句古话套在现在，你没有进坟墓，怎知道坟墓之乐？",
            "那天晚上，我把我们两个屋子之间的墙打穿了一个洞，我们可以从那个洞爬过去，爬回来，从此，两颗互相爱慕的心生活在一个屋檐下。几年后，我们悄悄的举行了婚礼，她小巧的身段配合着长长垂地的雪白婚纱，美丽极了，有幸在场的男士无不哀叹自己找错了老婆。应该至少找再年轻10岁的。结婚后我们把两栋房子改建成一栋，一直生活在那里，过着简单而快乐的生活。",
            "我和伊莎贝尔·德·阿丹最终在科隆大教堂结婚。婚后，我们离开了中国，开始了周游世界之旅。这不是普通的周游世界，我们在每个国家都“参观”和1年左右，不考虑定居问题。这种不间断的新鲜感似乎抵消了我们双方的思乡之情，同时，另我们意外的是，我们这种经历被一个记者报出了，我们竟成了知名人物。现在伊莎贝尔在各地都能参加模特演出，而我，只要当当她的经济人，闲暇间写写书，就足够支持我们奇怪的生活方式了。",
            "为了摆脱教团的纠缠，我和宇改换了名字，浪迹天涯。每到一个地方，我们都要换两张身份证。但是即使这样，教团的力量还是那么强大，总能发现我们的踪迹，派人来抓我们回去。我们每一次都能摆脱那些愚蠢的追击者，但生活难以安宁。在这永远没有终点的战斗和逃亡中，我们只能抽空体味这略带苦涩的避世者的幸福。但是有宇还活在我身边，有我还活在宇身边，这对我们双方都是莫大安慰。我们不断的战斗，逃往，等待着击败教团的那一天……",
            "以后，芳芳陪我周游各国，寻访名医，以找回我失去的记忆。芳芳虽然还是很粗心，但她的执着也感动了很多医生，帮助我们。在服用了一位美国“神父医生”的一种“实验药物”配合治疗之后，我竟然突然发现，我又开始回忆起以前的事情了。开始是一点点，后来像排山倒海一样。到最后我的身体似乎已经撑不住，多亏芳芳照顾，我度过了鬼门关，回复了记忆。一切都得到了之后，我发现所谓“得到”是那么的没有意义，那些曾经很有价值，但现在，我想，记忆从见到芳芳开始就足够了……",
            "最终我被原来负责我的护士抓了回去，原来我是一项失败的人体试验计划的“志愿者”，由于机械故障，我的大脑产生了某种程度的损坏，我也逃了出来。好景不长，我又被抓回投入了试验，新的试验的目的是恢复我的记忆，这个试验是如此的艰难，试验者们不停的更换着电击，化学，声像等各种刺激疗法。而我…………也进入了日复一日，似乎永恒的挣扎，好在芳芳一直陪着我，鼓励我，避免我放弃治疗而发狂。",
            "一失足成千古恨，我被拘留了……"
    };

    /**
     * Set during paint by the text screens, and read by updateState to limit scrolling, so a
     * scroll step uses the count from the previous frame.
     */
    public int lineCount = 0;
    /**
     * First wrapped line drawn on the help, about, report and name-check screens; every state that
     * opens one of them resets it to 0.
     */
    public int scrollLine = 0;
    /**
     * Five pause menu entries; state 4 keeps cursor in 0..4 with wrap-around so it always indexes
     * this array.
     */
    private final String[] labels = {
            "回到游戏", "设置", "帮助", "关于", "退出"
    };

    /**
     * Same 0, 1, 2, 1 cycle as markerOffsets; index it modulo 4.
     */
    private final int[] arrowOffsets = {
            0, 1, 2, 1
    };
    /**
     * Loop condition of run; cleared by the menu's exit item or by a script exception, after which
     * run leaves its loop and calls CMidlet.quit.
     */
    private boolean running = true;
    /**
     * Incremented once per pass of the run loop; blinking and cycling effects read its low bits,
     * such as & 1, & 3 and & 7.
     */
    public long tickCount = 0;
    /**
     * updateState clears it at the start of every tick and the play, dialogue, list and mini-game
     * states set it again, so run adds time to playTime only for ticks spent in those states.
     */
    private boolean clockRunning = false;
    /**
     * Shared selection index: 0..5 in the main menu, 0..4 in pause, an entry index in the lists,
     * and a remembered menu item after leaving help, about or the name screens.
     */
    private int cursor = 0;
    /**
     * Slots 0..75 are filled from "/g" and 76..106 from "/bg". Each array holds one palette index
     * byte per pixel followed by the width and height bytes, so a frame carries its own size at
     * length - 2 and length - 1.
     */
    private byte[][] frameData = new byte[107][];
    /**
     * Eleven images read from "/ui", used by the HUD, the borders, the menu cursor, the soft key
     * labels, the scroll arrows and the continue mark; uiImages[1] is the digit strip with
     * 11-pixel cells.
     */
    private Image[] uiImages = new Image[11];
    /**
     * Twelve images read from "/sg": the mini game draws entries 0 to 3 and 6 to 8, and
     * drawFrameSprite takes the two digit strips at 4 and 5.
     */
    private Image[] spriteImages = new Image[12];
    /**
     * menuImages[0] stacks the six 13-pixel menu rows vertically, and menuImages[1] is the
     * selection marker.
     */
    private Image[] menuImages = new Image[2];
    /**
     * Lengths of the four sides of the countdown gauge in the order the fill travels around the
     * list box: left, top, right, bottom.
     */
    private final int[] gaugeSizes = {109, 174, 125, 111};
    /**
     * Total gauge length, 109 + 174 + 125 + 111 = 519 pixels, which drawChoices scales by the
     * remaining list time.
     */
    private final int gaugeHeight = gaugeSizes[0] + gaugeSizes[1] + gaugeSizes[2] + gaugeSizes[3];
    /**
     * Four outline rectangles as x, y, width, height, one per gauge side; the side lengths carry
     * +1 so drawRect, which covers width + 1 pixels, leaves exactly the side's length inside for
     * the fill.
     */
    private final int[] gaugeRects = {
            0, 25, 4, gaugeSizes[0] + 1,
            0, 25, gaugeSizes[1] + 1, 4,
            171, 25, 4, gaugeSizes[2] + 1,
            176 - gaugeSizes[3] - 2, 25 + gaugeSizes[2] - 3, gaugeSizes[3] + 1, 4,
    };
    /**
     * Colours cycled by tickCount & 3 on the leading edge of the gauge fill, so the edge flickers
     * through four shades.
     */
    private final int[] colors = {
            10431793, 13452105, 16733537, 16745096
    };
    /**
     * Used character count of each list entry; drawChoices draws only this many characters even
     * when the row array is longer.
     */
    private int[] entryLengths = new int[15];
    /**
     * Entry text rows filled by loadText. Their length of 15 caps registers[10], since the list
     * states index all three entry arrays up to registers[10] - 1.
     */
    private char[][] entryTexts = new char[15][];
    /**
     * Page of each entry shown in the one-column list, where a page holds 9 * registers[11]
     * characters; the list keys reset it whenever the cursor moves.
     */
    private int[] entryPages = new int[15];
    /**
     * False until the list state has popped its arguments and loaded the entry texts, which
     * happens on the first tick after native 9 or 33; drawChoices is skipped until then.
     */
    private boolean listReady = false;
    /**
     * Ticks since the current prompt digit appeared; passing stepTicks[registers[18]] shifts the
     * digits along as if the time ran out.
     */
    private int promptTicks = 0;
    /**
     * Mini-game clock: it starts at -5 for a five-tick slide-in, returns to 0 when energy reaches
     * 0 or 100, and the result is pushed once it passes 20 after that.
     */
    private long elapsed = 0;
    /**
     * Ticks per step for difficulty registers[18]: energy drains and the prompt times out after
     * 25, 15 or 10 ticks.
     */
    private final int[] stepTicks = {25, 15, 10};
    /**
     * Maps prompt digit 0..8 to the keys 1..9, so digit 4 expects KEY_NUM5 and the on-screen
     * prompt shows promptDigit + 1.
     */
    private int[] digitKeys = {
            KEY_NUM1, KEY_NUM2, KEY_NUM3,
            KEY_NUM4, KEY_NUM5, KEY_NUM6,
            KEY_NUM7, KEY_NUM8, KEY_NUM9
    };
    /**
     * While set, layout fills grid cells from heroName instead of reading script text, so a name
     * can continue across cells and rows.
     */
    private boolean copyingName = false;
    /**
     * Next character of heroName to copy; copying stops once it reaches the name's length.
     */
    private int nameCharIndex = 0;
    /**
     * Written to and read from the saved record right after heroName.
     */
    private boolean soundOn = true;
    /**
     * Ticks the current splash image has been shown; 15 ticks move on to the next image.
     */
    private int splashTicks = 0;
    /**
     * Which splash image "/l" + index + ".png" is shown; after index 2 has had its 15 ticks,
     * initGame runs.
     */
    private int splashIndex = 0;
    /**
     * Opening wipe of the one-column list; state 10 ignores keys and drawChoices draws shrinking
     * strips while it is below 10.
     */
    private int wipeStep = 0;
    /**
     * Set when the name is changed from the pre-play screen, so confirming the report starts play
     * instead of returning to the name screen.
     */
    private boolean startAfterName = false;
    /**
     * Number of live slots; every add and remove writes the new value to registers[25] as well, so
     * the script can read it.
     */
    private int layerCount = 0;
    /**
     * The fourteen arrays from here through layerParams share one index, so at most 31 entries can
     * be tracked at once. Any field added for the same slots needs length 31 too.
     */
    private int[] layerTypes = new int[31];
    /**
     * Per-slot tick of the current effect. Tick 0 means the effect's first-frame setup (colouring,
     * buffer building) has not yet run, which is why setObjectType starts most types at 1.
     */
    private int[] layerTicks = new int[31];
    /**
     * Only the outer level is allocated. Each row stays null until assigned, and the same holds
     * for layerBuffers and blocked.
     */
    private int[][] layerPixels = new int[31][];
    /**
     * Index into frameData; width, height and palette indices are read through it at every update
     * and paint, vector slots included.
     */
    private int[] layerFrameIds = new int[31];
    /**
     * Palette row: colour index c of the frame maps to palette[row * 16 + c].
     */
    private int[] layerPalettes = new int[31];
    /**
     * Left edge on screen; glide effects move it towards targetX, and outside state 1 the add
     * methods shift the y value down by 25.
     */
    private int[] layerX = new int[31];
    private int[] layerY = new int[31];
    /**
     * Destination of glide effects, or the centre for jitter type 9, which stores the start
     * position here.
     */
    private int[] targetX = new int[31];
    private int[] targetY = new int[31];
    /**
     * When true, layerBuffers already holds ARGB colours and effects copy pixels from it instead
     * of looking up the palette.
     */
    private boolean[] precolored = new boolean[31];
    /**
     * Either the precoloured ARGB pixels of a slot or, for effect 13, the scaled output that
     * paintLayers draws.
     */
    private int[][] layerBuffers = new int[31][];
    /**
     * Per-pixel flags of the random dissolve effects 1 and 2 marking pixels already revealed or
     * cleared; only those two types allocate them.
     */
    private boolean[][] blocked = new boolean[31][];
    /**
     * Duration of effect 13's glide, and the glide count set by placeObject.
     */
    private int[] glideTicks = new int[31];
    /**
     * Effect-specific argument: log2 of the block size for 1, 2, 5, 6 and 11, slice count for 3
     * and 4, step count for 8, 10 and 12, jitter radius for 9, wave amplitude for 7 and scale in
     * 1/256 units for 13.
     */
    private int[] layerParams = new int[31];
    /**
     * Labels drawn by vector slots of shape 2, indexed by the slot's layerPixels[2].
     */
    private final String[] characterNames = {
            "端木姐妹", "陆芳芳", "黄采梦", "伊莎贝尔", "郭可婷", "宇"
    };
    /**
     * Seven sets, each with four variants. The seven sets line up with the seven entries of
     * partFrames, partPalettes, bodyFrames, bodyPalettes and bodyDrops. A frame row holds one or two
     * triples, so read it by its length in steps of 3. In each triple the first number is a small
     * index and the other two are offsets, and the third value is always negative. Row counts
     * differ between sets (9, 8 or 7) and even inside one set: the second variant of the last set
     * has 10 rows where its siblings have 8. Never assume a fixed count.
     */
    private final int[][][][] animFrames = {
            {
                    {
                            {0, 10, -41},
                            {0, 10, -41, 4, 21, -23},
                            {0, 10, -41, 5, 21, -23},
                            {1, 12, -41},
                            {2, 10, -41},
                            {3, 10, -41},
                            {3, 10, -41, 6, 18, -23},
                            {1, 12, -41, 7, 20, -27},
                            {1, 12, -41, 8, 20, -25},
                    },
                    {
                            {0, 10, -40},
                            {0, 10, -40, 4, 22, -22},
                            {0, 10, -40, 5, 22, -22},
                            {1, 13, -40},
                            {2, 11, -40},
                            {3, 11, -41},
                            {3, 11, -41, 6, 19, -23},
                            {1, 13, -40, 7, 21, -26},
                            {1, 13, -40, 8, 21, -24},
                    },
                    {
                            {0, 8, -38},
                            {0, 8, -38, 4, 19, -20},
                            {0, 8, -38, 5, 19, -20},
                            {1, 11, -39},
                            {2, 9, -38},
                            {3, 9, -38},
                            {3, 9, -38, 6, 17, -20},
                            {1, 11, -39, 7, 19, -25},
                            {1, 11, -39, 8, 19, -23},
                    },
                    {
                            {0, 12, -38},
                            {0, 12, -38, 4, 23, -20},
                            {0, 12, -38, 5, 23, -20},
                            {1, 14, -38},
                            {2, 12, -38},
                            {3, 12, -39},
                            {3, 12, -39, 6, 20, -21},
                            {1, 14, -38, 7, 22, -24},
                            {1, 14, -38, 8, 22, -22},
                    },
            },
            {
                    {
                            {0, 10, -41},
                            {0, 10, -41, 4, 21, -23},
                            {0, 10, -41, 5, 21, -23},
                            {1, 12, -41},
                            {2, 10, -41},
                            {3, 10, -41},
                            {3, 10, -41, 6, 18, -23},
                            {1, 12, -41, 7, 20, -27},
                            {1, 12, -41, 8, 20, -25},
                    },
                    {
                            {0, 10, -40},
                            {0, 10, -40, 4, 22, -22},
                            {0, 10, -40, 5, 22, -22},
                            {1, 13, -40},
                            {2, 11, -40},
                            {3, 11, -41},
                            {3, 11, -41, 6, 19, -23},
                            {1, 13, -40, 7, 21, -26},
                            {1, 13, -40, 8, 21, -24},
                    },
                    {
                            {0, 8, -38},
                            {0, 8, -38, 4, 19, -20},
                            {0, 8, -38, 5, 19, -20},
                            {1, 11, -39},
                            {2, 9, -38},
                            {3, 9, -38},
                            {3, 9, -38, 6, 17, -20},
                            {1, 11, -39, 7, 19, -25},
                            {1, 11, -39, 8, 19, -23},
                    },
                    {
                            {0, 12, -38},
                            {0, 12, -38, 4, 23, -20},
                            {0, 12, -38, 5, 23, -20},
                            {1, 14, -38},
                            {2, 12, -38},
                            {3, 12, -39},
                            {3, 12, -39, 6, 20, -21},
                            {1, 14, -38, 7, 22, -24},
                            {1, 14, -38, 8, 22, -22},
                    },
            },
            {
                    {
                            {0, 20, -40},
                            {0, 20, -40, 3, 29, -23},
                            {0, 20, -40, 4, 29, -23},
                            {1, 18, -41},
                            {2, 20, -42},
                            {0, 20, -40, 5, 30, -23},
                            {0, 20, -40, 6, 30, -36},
                            {2, 20, -42, 7, 30, -27},
                    },
                    {
                            {0, 30, -38},
                            {0, 30, -38, 3, 39, -21},
                            {0, 30, -38, 4, 39, -21},
                            {1, 28, -38},
                            {2, 30, -39},
                            {0, 30, -38, 5, 40, -21},
                            {0, 30, -38, 6, 40, -34},
                            {2, 30, -39, 7, 40, -24},
                    },
                    {
                            {0, 22, -40},
                            {0, 22, -40, 3, 31, -23},
                            {0, 22, -40, 4, 31, -23},
                            {1, 20, -39},
                            {2, 22, -41},
                            {0, 22, -40, 5, 32, -23},
                            {0, 22, -40, 6, 32, -36},
                            {2, 22, -41, 7, 32, -26},
                    },
                    {
                            {0, 22, -38},
                            {0, 22, -38, 3, 31, -21},
                            {0, 22, -38, 4, 31, -21},
                            {1, 20, -37},
                            {2, 22, -39},
                            {0, 22, -38, 5, 32, -21},
                            {0, 22, -38, 6, 32, -34},
                            {2, 22, -39, 7, 32, -24},
                    },
            },
            {
                    {
                            {0, 21, -37},
                            {0, 21, -37, 3, 29, -18},
                            {0, 21, -37, 4, 29, -18},
                            {1, 20, -39},
                            {2, 12, -37},
                            {0, 21, -37, 5, 29, -21},
                            {0, 21, -37, 6, 29, -18},
                            {0, 21, -37, 7, 29, -18},
                    },
                    {
                            {0, 8, -36},
                            {0, 8, -36, 3, 16, -17},
                            {0, 8, -36, 4, 16, -17},
                            {1, 7, -36},
                            {2, -1, -37},
                            {0, 8, -36, 5, 16, -20},
                            {0, 8, -36, 6, 16, -17},
                            {0, 8, -36, 7, 16, -17},
                    },
                    {
                            {0, 7, -36},
                            {0, 7, -36, 3, 15, -17},
                            {0, 7, -36, 4, 15, -17},
                            {1, 6, -36},
                            {2, -1, -36},
                            {0, 7, -36, 5, 15, -20},
                            {0, 7, -36, 6, 15, -17},
                            {0, 7, -36, 7, 15, -17},
                    },
                    {
                            {0, 6, -34},
                            {0, 6, -34, 3, 14, -15},
                            {0, 6, -34, 4, 14, -15},
                            {1, 5, -34},
                            {2, -1, -35},
                            {0, 6, -34, 5, 14, -18},
                            {0, 6, -34, 6, 14, -15},
                            {0, 6, -34, 7, 14, -15},
                    },
            },
            {
                    {
                            {0, 16, -43},
                            {0, 16, -43, 3, 25, -26},
                            {0, 16, -43, 4, 25, -26},
                            {1, 19, -41},
                            {2, 16, -43},
                            {0, 16, -43, 5, 25, -30},
                            {1, 19, -41, 6, 33, -26},
                            {1, 19, -41, 7, 34, -27},
                    },
                    {
                            {0, 14, -43},
                            {0, 14, -43, 3, 23, -26},
                            {0, 14, -43, 4, 23, -26},
                            {1, 17, -41},
                            {2, 13, -43},
                            {0, 14, -43, 5, 23, -30},
                            {1, 17, -41, 6, 31, -26},
                            {1, 17, -41, 7, 32, -27},
                    },
                    {
                            {0, 31, -42},
                            {0, 31, -42, 3, 40, -25},
                            {0, 31, -42, 4, 40, -25},
                            {1, 33, -41},
                            {2, 30, -41},
                            {0, 31, -42, 5, 40, -29},
                            {1, 33, -41, 6, 47, -26},
                            {1, 33, -41, 7, 48, -27},
                    },
                    {
                            {0, 28, -44},
                            {0, 28, -44, 3, 37, -27},
                            {0, 28, -44, 4, 37, -27},
                            {1, 30, -42},
                            {2, 26, -44},
                            {0, 28, -44, 5, 37, -31},
                            {1, 30, -42, 6, 44, -27},
                            {1, 30, -42, 7, 45, -28},
                    },
            },
            {
                    {
                            {0, 10, -38},
                            {0, 10, -38, 2, 20, -19},
                            {0, 10, -38, 3, 20, -19},
                            {1, 7, -37},
                            {0, 10, -38, 4, 20, -24},
                            {0, 10, -38, 5, 19, -24},
                            {0, 10, -38, 6, 20, -23},
                    },
                    {
                            {0, 13, -38},
                            {0, 13, -38, 2, 23, -19},
                            {0, 13, -38, 3, 23, -19},
                            {1, 9, -37},
                            {0, 13, -38, 4, 23, -24},
                            {0, 13, -38, 5, 22, -24},
                            {0, 13, -38, 6, 23, -23},
                    },
                    {
                            {0, 10, -39},
                            {0, 10, -39, 2, 20, -20},
                            {0, 10, -39, 3, 20, -20},
                            {1, 7, -37},
                            {0, 10, -39, 4, 20, -25},
                            {0, 10, -39, 5, 19, -25},
                            {0, 10, -39, 6, 20, -24},
                    },
                    {
                            {0, 11, -37},
                            {0, 11, -37, 2, 21, -18},
                            {0, 11, -37, 3, 21, -18},
                            {1, 8, -34},
                            {0, 11, -37, 4, 21, -23},
                            {0, 11, -37, 5, 20, -23},
                            {0, 11, -37, 6, 21, -22},
                    },
            },
            {
                    {
                            {0, 6, -44},
                            {0, 6, -44, 2, 14, -25},
                            {0, 6, -44, 3, 14, -25},
                            {1, 3, -43},
                            {0, 6, -44, 4, 9, -36},
                            {0, 6, -44, 5, 14, -29},
                            {0, 6, -44, 6, 14, -27},
                            {1, 3, -43, 7, 10, -27},
                    },
                    {
                            {0, 14, -40},
                            {0, 14, -40, 2, 22, -21},
                            {0, 14, -40, 3, 22, -21},
                            {1, 10, -39},
                            {0, 14, -40, 4, 17, -32},
                            {0, 14, -40, 5, 22, -25},
                            {0, 14, -40, 6, 22, -23},
                            {1, 10, -39, 7, 17, -23},
                            {1, 10, -39, 8, 6, -47},
                            {0, 14, -40, 9, 12, -47},
                    },
                    {
                            {0, 16, -43},
                            {0, 16, -43, 2, 24, -24},
                            {0, 16, -43, 3, 24, -24},
                            {1, 12, -41},
                            {0, 16, -43, 4, 19, -35},
                            {0, 16, -43, 5, 24, -28},
                            {0, 16, -43, 6, 24, -26},
                            {1, 12, -41, 7, 19, -25},
                    },
                    {
                            {0, 11, -39},
                            {0, 11, -39, 2, 19, -20},
                            {0, 11, -39, 3, 19, -20},
                            {1, 8, -37},
                            {0, 11, -39, 4, 14, -31},
                            {0, 11, -39, 5, 19, -24},
                            {0, 11, -39, 6, 19, -22},
                            {1, 8, -37, 7, 15, -21},
                    },
            },
    };
    /**
     * Parallel with partPalettes, bodyFrames, bodyPalettes, bodyDrops and the outer level of animFrames.
     * All hold seven entries and must grow or shrink together.
     */
    private final int[] partFrames = {
            24, 24, 33, 41, 49, 57, 64
    };
    /**
     * Palette row of each set's overlay parts, parallel with partFrames.
     */
    private final int[] partPalettes = {
            4, 30, 14, 9, 24, 29, 19
    };
    /**
     * frameData index of each set's body frame; the variant number is added to it, so variants of
     * one set use consecutive frames.
     */
    private final int[] bodyFrames = {
            0, 0, 4, 8, 12, 16, 20
    };
    /**
     * Palette row of each set's body frame, again offset by the variant.
     */
    private final int[] bodyPalettes = {
            0, 0, 10, 5, 20, 25, 15
    };
    /**
     * Pixels the whole figure is lowered outside state 1, where the add methods also shift
     * everything down by 25; for example 0x37 lowers it by 55.
     */
    private final int[] bodyDrops = {
            0x37, 0x37, 0x35, 0x3C, 0x32, 0x37, 0x37
    };
    /**
     * Pose sequence of one blink: the figure is redrawn with poses 0, 1, 2, 1, 0 on five
     * consecutive updates.
     */
    private final int[] blinkRows = {
            0, 1, 2, 1, 0
    };
    /**
     * True while a blink is in progress; setObjectType, showBaseLayer and the dialogue pose
     * command clear it so a new pose is not overwritten.
     */
    private boolean blinking = false;
    /**
     * Indexed by shake mode: mode 1 lasts 20 ticks, and modes 2 and 3 bounce over 10 and 6 ticks
     * before handing over to each other.
     */
    private final int[] shakeDurations = {
            0, 20, 10, 6
    };
    /**
     * One dialogue page of two rows with 11 cells; paintScreen draws each cell 12 pixels apart
     * starting at x 19, y 157.
     */
    public char[][] glyphGrid = new char[2][11];
    /**
     * Up to four colour changes per page as row, column and colour; row -1 marks an unused entry,
     * so no cell matches it.
     */
    private int[][] markers = new int[4][3];
    /**
     * Set when a dialogue starts or the player asks for the next page; state 9 then builds the
     * page and clears it, and paintScreen skips state 9 while it is set.
     */
    private boolean layoutPending = true;
    /**
     * Number of cells the typewriter shows; it rises by one per tick after layout and stops at
     * 200, which is far above the 22 cells.
     */
    private int revealCount = 0;
    /**
     * Set by paintScreen once typing reaches the end of the text or of the grid; until then a
     * confirm only completes the typing.
     */
    private boolean pageShown = false;
    /**
     * Tracks whether the previous drawn cell was a space, so two spaces in a row mark the end of
     * the page's text.
     */
    private boolean afterSpace = false;
    /**
     * Place label in the HUD, indexed by registers[27].
     */
    private final String[] placeNames = {"酒店", "大学", "中学", "公园", "大商场", "电影院", "书店", "网吧", "健身房", "夜总会",
            "家", "车站", "施工处", "酒吧", "医院", "体育馆", "星巴克", "黑市", "小吃街", "肯德基", "餐厅", "KTV",
            "迪厅", "可婷家", "青鸟工作室", "天桥"};
    /**
     * Speaker label indexed by registers[6]; the '%' dialogue command maps 'a'..'z' to 0..25 and
     * uppercase letters to 26 upward.
     */
    private final String[] speakerNames = {
            "主角", "诗雯", "雨雯", "采梦", "可婷", "伊莎贝尔", "宇", "芳芳", "陌生女子", "护士", "120", "帅哥",
            "老板", "小主角", "？？", "调酒师", "？？？？", "同学", "店员", "？？？", "众人", "主持", "", "女孩",
            "食客", "流氓", "大汉", "开车人", "女学生", "保安", "小混混", "小偷", "黑衣男", "算命先生", "民工",
            "陌生人", "警察", "武馆招待", "黑市商人", "", "小孩", "南宫望", "青鸟工作室"
    };
    /**
     * Live particles in slots 0..count - 1; updateParticles keeps them packed by moving the last
     * one into any removed slot.
     */
    private int particleCount = 0;
    /**
     * These six arrays share one index and a length of 15, the same length as entryLengths, entryTexts and
     * entryPages.
     */
    private int[] particleX = new int[15];
    private int[] particleY = new int[15];
    private int[] particleVX = new int[15];
    private int[] particleVY = new int[15];
    private int[] particleType = new int[15];
    private int[] particleFrames = new int[15];
    /**
     * Parallel with particleSizes; both hold four entries.
     */
    private final int[] particleFrameCounts = {8, 8, 16, 8};
    /**
     * Square frame size of each particle type; each particle image is a strip of such frames, and
     * drawParticles clips to one of them.
     */
    private final int[] particleSizes = {2, 4, 10, 13};
    /**
     * Four ints per style, indexed by style * 4, with radii 8, 10, 12 and 14; drawMiniGame reads
     * dotStyles[12], the radius of style 3, to place the highlight.
     */
    private final int[] dotStyles = {
            8, 0, 5121125, 11513745,
            10, 0, 6436985, 12829605,
            12, 0, 9068705, 15461325,
            14, 0, 10384565, 16777185
    };
    /**
     * The first three colours paint the filled part of the energy bar and the last three its empty
     * track, one per stripe.
     */
    private final int[] barColors = {16017772, 16751513, 16769506, 10459903, 13093118, 15067135};
    /**
     * Background and ray colour of the mini game's win screen.
     */
    private final int[] winColors = {16185382, 16090406};
    // 正弦表：每 10 度一项，256 表示 1
    private final int[] sineTable = {
            0, 44, 88, 128, 165, 196, 222, 241, 252,
            256, 252, 241, 222, 196, 165, 128, 88, 44,
            0, -44, -88, -128, -165, -196, -222, -241, -252,
            -256, -252, -241, -222, -196, -165, -128, -88, -44
    };
    /**
     * Slide position 0..3 of the three prompt dots; it rises by one per tick and resets to 0
     * whenever the prompt digits shift.
     */
    public int slideStep = 0;
    /**
     * Names of the 22 ids that buildNameReport assigns; its usedMask has the same 22 entries.
     */
    private final String[] cardNames = {"女祭司", "隐者", "魔鬼", "皇后", "魔术师",
            "恋人", "愚者 ", "命运之轮", "星星", "月亮",
            "太阳", "高塔", "世界", "正义", "审判", "节制",
            "教皇", "死神", "战车", "皇帝", "力量", "倒吊人"};
    /**
     * Filled by buildNameReport as triples of id, whole percent and hundredths, with -1 written
     * where the next id would go.
     */
    private int[] reportParts = new int[24];
    /**
     * Report text drawn in state 15, rebuilt once per visit when reportBuilt is false.
     */
    private String reportText = "";
    /**
     * Cleared by commandAction; state 15 builds the report on its first tick and sets it.
     */
    private boolean reportBuilt = false;
    /**
     * Visible line count of the last wrapped text; drawScrollBar and the scroll limits in
     * updateState use it.
     */
    public int pageLines;
    /**
     * Seeded with the time in initGame; every random byte in the game comes from it, so nothing
     * may draw one before initGame.
     */
    private Random random;
    // Color palette reference
    private static int[] palette;
    /**
     * Milliseconds of counted play, reset when play starts or native 18 runs, and written to the
     * save record.
     */
    private int playTime;
    /**
     * drawStatusBackground returns early unless this is 0.
     */
    private int status;
    /**
     * Current splash picture; null means it still has to be loaded, which the splash state retries
     * every tick.
     */
    private Image splashImage;
    /**
     * Which ending text state 17 shows.
     */
    private int endingIndex;
    /**
     * y of the first ending line; it starts at the screen height 208 and moves up one pixel per
     * tick.
     */
    private int endingY;
    /**
     * Digit the player must press now, 0..8 for keys 1..9.
     */
    private int promptDigit;
    /**
     * Digit shown next; it becomes promptDigit when the prompt advances.
     */
    private int nextDigit;
    /**
     * Digit just completed, drawn sliding out to the right.
     */
    private int lastDigit;
    /**
     * Starts at 50 when native 16 opens the mini game and moves by 5 per step, so it lands exactly
     * on 0 or 100.
     */
    private int energy; // 0 - 100
    /**
     * Position 0..4 in blinkRows of the blink in progress.
     */
    private int blinkStep;
    /**
     * Offset added to every layer's x when painting; modes 1 to 3 of the shake set it.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Width of the random range of shake mode 1.
     */
    private int shakeRange;
    /**
     * Ticks spent in the current shake mode; the mode checks compare it with shakeDurations.
     */
    private int shakeTicks;
    /**
     * 0 means no shake; 1 is random jitter and 2 and 3 are alternating bounces.
     */
    private int shakeMode;
    /**
     * Loading percentage 0..100 drawn by drawLoadingScreen; advanceLoading resets it to 0 after
     * reaching 100.
     */
    private int loadProgress;
    /**
     * Set by advanceLoading so the next paint draws the loading screen first; drawLoadingScreen
     * clears it.
     */
    private boolean needRedraw;
    /**
     * Loading icon strip read from "/ld" on first use; later paints reuse it.
     */
    private Image loadImage;
    /**
     * Four particle strips read from "/fl", indexed by particle type.
     */
    private Image[] particleImages;
    /**
     * Key currently held, 0 after release; text scrolling and dialogue fast-forward read it each
     * tick, so they repeat while the key stays down.
     */
    public int heldKey;
    /**
     * Key pressed since the last tick; updateState acts on it once and clears it at the end of the
     * tick.
     */
    public int pressedKey;
    /**
     * Ticks the current key has been held, or -1 when no key is down.
     */
    public int holdTicks;

    /**
     * Only builds the name form here; images, frames and the script load later in initGame, which
     * the splash state calls after its three images.
     */
    public AnimationCanvas() {
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);
        // The calendar and clockDate are made once here; updateClock sets clockDate to the current
        // time before each read.
        calendar = Calendar.getInstance();
        clockDate = new Date();
    }


    // Interprets script bytecode until the script returns or an opcode yields
    private int runScript()
    {
        // Any runtime failure in the interpreter or a native, such as a bad index or a zero
        // divisor, lands in the catch below, which prints a script-level trace and stops the game.
        try
        {
            do
            {
                // Opcodes 0..47 are decoded here; every other byte value, including the negative
                // bytes, falls to the default case, which decodes packed constants and native
                // calls.
                switch (byteBuffer[pc])
                {
                // Ends this run of the script with 0; pc already points past the opcode, so a
                // later runScript call continues after it.
                case 0:
                    pc++;
                    return 0;

                case 1:
                    // Native call whose number is in the next byte, for natives beyond what the
                    // packed single-byte form covers; a true result makes the script yield.
                    if (executeOp(byteBuffer[pc + 1] & 0xff))
                    {
                        // checkStack runs after every native, because natives pop their own
                        // arguments and could drop below the frame's floor.
                        checkStack();
                        pc += 2;
                        return this.returnValue;
                    }
                    checkStack();
                    pc += 2;
                    continue;

                case 2:
                    // Binary operators pop the right operand and combine it into the new top; with
                    // 7 then 3 on the stack, this leaves 10 and the subtraction below leaves 4.
                    int addend = stack[stackTop--];
                    stack[stackTop] += addend;
                    break;

                case 3:
                    int subtrahend = stack[stackTop--];
                    stack[stackTop] -= subtrahend;
                    break;

                case 4:
                    int factor = stack[stackTop--];
                    stack[stackTop] *= factor;
                    break;

                case 5:
                    int divisor = stack[stackTop--];
                    // Java division truncates towards zero, so -7 / 2 gives -3; a zero divisor
                    // throws ArithmeticException into the catch below.
                    stack[stackTop] /= divisor;
                    break;

                case 6:
                    int modulus = stack[stackTop--];
                    stack[stackTop] %= modulus;
                    break;

                case 7:
                    int andMask = stack[stackTop--];
                    stack[stackTop] &= andMask;
                    break;

                case 8:
                    int orMask = stack[stackTop--];
                    stack[stackTop] |= orMask;
                    break;

                case 9:
                    int xorMask = stack[stackTop--];
                    stack[stackTop] ^= xorMask;
                    break;

                case 10:
                    stack[stackTop] = ~stack[stackTop];
                    break;

                case 11:
                    stack[stackTop] = -stack[stackTop];
                    break;

                case 12:
                    int leftShift = stack[stackTop--];
                    stack[stackTop] <<= leftShift;
                    break;

                case 13:
                    int unsignedShift = stack[stackTop--];
                    // Logical right shift of a 16-bit value: the top is first masked to its low 16
                    // bits, so -2 (0xFFFE) shifted by 1 gives 0x7FFF, 32767, where opcode 14 would
                    // keep -1.
                    stack[stackTop] = (stack[stackTop] & 65535) >> unsignedShift;
                    break;

                case 14:
                    int rightShift = stack[stackTop--];
                    stack[stackTop] >>= rightShift;
                    break;

                case 15:
                    // Pushes a signed 16-bit immediate: the high byte is sign-extended but the
                    // short cast keeps only 16 bits, so bytes 0xFF 0xFF push -1.
                    stack[++stackTop] = (short) ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    pc += 3;
                    continue;

                case 16:
                    // Replaces a local index on top with that local's value, sign-extended from 16
                    // bits.
                    stack[stackTop] = (short) stack[frameBase + stack[stackTop]];
                    break;

                case 17:
                    int slot = frameBase + stack[stackTop--];
                    // Pops the local index, then the value; the char cast stores only the low 16
                    // bits, so -1 is kept as 65535 and opcode 16 reads it back as -1.
                    stack[slot] = (char) stack[stackTop--];
                    break;

                case 18:
                    // Replaces an address on top with the word at that address, read as a signed
                    // 16-bit value.
                    stack[stackTop] = (short) charBuffer[stack[stackTop]];
                    break;

                case 19:
                    int address = stack[stackTop--];
                    // Pops the address, then the value, storing its low 16 bits.
                    charBuffer[address] = (char) stack[stackTop--];
                    break;

                case 20:
                    // Swaps the two top values; both come out truncated to signed 16 bits.
                    int swapped = (short) stack[stackTop - 1];
                    stack[stackTop - 1] = (short) stack[stackTop];
                    stack[stackTop] = swapped;
                    break;

                case 21:
                    stackTop--;
                    break;

                case 22:
                    // Duplicates the top value.
                    stackTop++;
                    stack[stackTop] = stack[stackTop - 1];
                    break;

                case 23:
                    // Call through a header in charBuffer: the header word holds the target pc,
                    // header + 1 the return flags and header + 2 the local count that callFunction
                    // reserves; execution returns to pc + 3.
                    int header = (byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8);
                    header &= 65535;
                    callFunction(charBuffer[header], header, pc + 3, 0);
                    continue;

                case 24:
                    // Same call, with the header address popped from the stack, for calls chosen
                    // at run time.
                    int stackHeader = stack[stackTop--];
                    callFunction(charBuffer[stackHeader], stackHeader, pc + 1, 0);
                    continue;

                case 25:
                    int value;
                    // Returns from the current function; returnFromCall restores pc and reports
                    // the popped frame's tag, and a nonzero tag ends this runScript call with that
                    // value.
                    if ((value = returnFromCall()) != 0)
                    {
                        return value;
                    }
                    continue;

                case 26:
                    value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    value = (short) value;
                    // Unconditional relative jump: the signed 16-bit offset counts from the jump
                    // opcode itself, so offset 3 simply falls through to the next instruction.
                    pc += value;
                    continue;

                case 27:
                    // Conditional jumps pop the tested value; this one jumps on nonzero, and the
                    // following five jump on zero, positive, non-negative, negative and
                    // non-positive, with an untaken jump skipping the three-byte instruction.
                    if (stack[stackTop--] != 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 28:
                    if (stack[stackTop--] == 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 29:
                    if (stack[stackTop--] > 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 30:
                    if (stack[stackTop--] >= 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 31:
                    if (stack[stackTop--] < 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 32:
                    if (stack[stackTop--] <= 0)
                    {
                        value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                        value = (short) value;
                        pc += value;
                        continue;
                    }
                    pc += 3;
                    continue;

                case 33:
                    // Table switch: a count byte n follows, then n 16-bit offsets relative to this
                    // opcode; index i reads its offset at pc + 2 + 2i, so with n 3 index 1 reads
                    // pc + 4. An index outside 0..n - 1 continues after the table.
                    int tableSize = byteBuffer[pc + 1] & 0xff;
                    int index;
                    if ((index = stack[stackTop--]) >= 0 && index < tableSize)
                    {
                        int entryPos = pc + ((index + 1) << 1);
                        int entryOffset = ((byteBuffer[entryPos] & 0xff) | (byteBuffer[entryPos + 1] << 8));
                        pc += (short) entryOffset;
                        continue;
                    }
                    pc += 2 + (tableSize << 1);
                    continue;

                case 34:
                    // Pushes stack[frameBase], the value that was on top when the current function
                    // was called.
                    stack[++stackTop] = (short) stack[frameBase];
                    break;

                case 35:
                    // Push a global word: the 16-bit address is read unsigned, so addresses up to
                    // 65535 reach charBuffer.
                    value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    value &= 65535;
                    stack[++stackTop] = (short) charBuffer[value];
                    pc += 3;
                    continue;

                case 36:
                    // Pop into a global word at an unsigned 16-bit address.
                    value = ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    value &= 65535;
                    charBuffer[value] = (char) stack[stackTop--];
                    pc += 3;
                    continue;

                case 37:
                    // Adds a small immediate to the top. A non-negative byte b adds b + 1 and a
                    // negative one adds b, so 0 encodes +1 and -1 encodes -1, and the range is
                    // -128..+128 with no encoding for 0.
                    if ((value = byteBuffer[pc + 1]) >= 0)
                    {
                        stack[stackTop] += value + 1;
                    } else
                    {
                        stack[stackTop] += value;
                    }
                    pc += 2;
                    continue;

                case 38:
                    // Same increment encoding applied to a global word, with the address in the
                    // two bytes before the step; the instruction is four bytes long.
                    if ((value = byteBuffer[pc + 3]) >= 0)
                    {
                        charBuffer[(byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8)] += value + 1;
                    } else
                    {
                        charBuffer[(byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8)] += value;
                    }
                    pc += 4;
                    continue;

                case 39:
                    // Same increment encoding applied to local number byteBuffer[pc + 1], a signed
                    // byte offset from frameBase.
                    if ((value = byteBuffer[pc + 2]) >= 0)
                    {
                        stack[frameBase + byteBuffer[pc + 1]] += value + 1;
                    } else
                    {
                        stack[frameBase + byteBuffer[pc + 1]] += value;
                    }
                    pc += 3;
                    continue;

                case 40:
                    // Indexed load: the word at the base address held in stack[frameBase] plus the
                    // index on top.
                    stack[stackTop] = (short) charBuffer[stack[frameBase] + stack[stackTop]];
                    break;

                case 41:
                    int charIndex = stack[stackTop--];
                    // Indexed store relative to the same base; the index is cast to char, so it is
                    // taken modulo 65536.
                    charBuffer[stack[frameBase] + (char) charIndex] = (char) stack[stackTop--];
                    break;

                case 42:
                    // Direct call to an absolute pc with no header: no locals are reserved and the
                    // flags are 0, so the return keeps no result and leaves stackTop at the
                    // caller's top.
                    value = (byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8);
                    value &= 65535;
                    callFunction(value, 0, pc + 3, 0);
                    continue;

                case 43:
                    // Direct call to a pc popped from the stack.
                    callFunction(stack[stackTop--], 0, pc + 1, 0);
                    continue;

                case 44:
                    // Moves the top by a signed byte count, reserving or releasing slots, and
                    // records the new top as the frame's floor so checkStack measures against it.
                    stackTop += byteBuffer[pc + 1];
                    this.frames[frameIndex + 4] = stackTop;
                    pc += 2;
                    continue;

                case 45:
                    // Releases a signed byte count of slots and lowers the floor to match.
                    stackTop -= byteBuffer[pc + 1];
                    this.frames[frameIndex + 4] = stackTop;
                    pc += 2;
                    continue;

                case 46:
                    // Drops n slots below the top but keeps the top value: with a, b, c on the
                    // stack and n 2, only c remains where a was.
                    int top = stack[stackTop];
                    stackTop -= byteBuffer[pc + 1];
                    this.frames[frameIndex + 4] = stackTop;
                    stack[stackTop] = top;
                    pc += 2;
                    continue;

                case 47:
                    // Pushes an unsigned 16-bit immediate: bytes 0xFF 0xFF push 65535, unlike
                    // opcode 15 which pushes -1.
                    stack[++stackTop] = (char) ((byteBuffer[pc + 1] & 0xff) | (byteBuffer[pc + 2] << 8));
                    pc += 3;
                    continue;

                default:
                    // Small constants and native calls are packed into the opcode byte itself
                    byte code;
                    // Bytes -128..-97 are one-byte constants from -16 to 15; for example -100
                    // pushes 12.
                    if ((code = byteBuffer[pc]) < -96)
                    {
                        stack[++stackTop] = 112 + code;
                        break;
                    }
                    if (code < 0)
                    {
                        // Bytes -96..-1 take one more byte: (-1 - code) is the high byte and 16 is
                        // added, so code -1 with next byte 5 pushes 21, and the largest, code -96
                        // with 0xFF, pushes 24591.
                        stack[++stackTop] = (short) (((-1 - code << 8) | (byteBuffer[pc + 1] & 0xff)) + 16);
                        pc += 2;
                        continue;
                    }
                    // Bytes 48..127 are single-byte natives numbered 127 - code, 79 down to 0; for
                    // example byte 126 calls native 1.
                    if (executeOp(127 - code))
                    {
                        checkStack();
                        pc++;
                        return this.returnValue;
                    }
                    checkStack();
                    break;
                }
                // Single-byte opcodes that ended in break advance here; longer instructions
                // advance pc themselves and use continue.
                pc++;
            } while (true);
        } catch (Exception exception)
        {
            // framePointer walks back five ints per frame, and errorPc becomes each frame's return
            // address, so the printed trace names the caller chain from the failing function
            // outwards.
            int framePointer = frameIndex;
            int errorPc = pc;
            // The symbol table is a list of (start pc, name address) pairs running from this
            // address to the end of word memory.
            int tableStart = charBuffer[2];
            System.out.println("Exception: " + exception.toString() + " (pc=" + errorPc + ",fp=" + framePointer + ",lp=" + frameBase + ")");
            // Print a stack trace using the script's debug symbol table
            do
            {
                if (framePointer < 0)
                {
                    break;
                }
                // Picks the symbol whose start is the closest at or below errorPc, reporting the
                // distance as an offset into that function.
                int distance = 65535;
                char nameOffset = '\0';
                for (int entry = tableStart; entry + 1 < charBuffer.length; entry += 2)
                {
                    if (charBuffer[entry] <= errorPc && errorPc - charBuffer[entry] < distance)
                    {
                        distance = errorPc - charBuffer[entry];
                        nameOffset = charBuffer[entry + 1];
                    }
                }

                // Names are stored as a length word followed by characters; a trailing '@' (code
                // 64) is left out of the printed name.
                if (nameOffset != 0 && nameOffset + charBuffer[nameOffset] < charBuffer.length)
                {
                    System.out.println("   at " + new String(charBuffer, nameOffset + 1, charBuffer[nameOffset] + ((charBuffer[nameOffset + charBuffer[nameOffset]] == 64 ? -1 : 0))) + " (bci+" + distance + ")");
                }
                // Frame 0 has no caller, so its return slot is not used; the loop stops once
                // framePointer drops below 0.
                if (framePointer > 0)
                {
                    errorPc = frames[framePointer];
                }
                framePointer -= 5;
            } while (true);
            // Stops the run loop, which then quits the MIDlet; returning 0 lets the current tick
            // finish normally.
            running = false;
            return 0;
        }
    }

    /**
     * Fails when the top has dropped below the floor stored in the current frame's fifth int,
     * meaning a native popped values the function does not own; the exception goes to runScript's
     * catch.
     */
    private void checkStack() throws Exception
    {
        if (stackTop < frames[frameIndex + 4])
        {
            throw new Exception("corrupt stack detected! (" + stackTop + " : " + frames[frameIndex + 4] + ")");
        }
    }

    /**
     * Engine-side push for natives; like the interpreter it pre-increments and does not check the
     * 128-slot limit.
     */
    private void push(int value)
    {
        stack[++stackTop] = value;
    }

    /**
     * Pops without clearing the slot; the value stays in the array until overwritten.
     */
    private int pop()
    {
        return stack[stackTop--];
    }

    /**
     * Saves return pc, caller's frameBase and tag in a new five-int frame, jumps to target and
     * makes the current top the new frameBase. With a header the local count is reserved and the
     * flags stored; with header 0 nothing is reserved and flags are 0. The frame's floor is the
     * new top, which checkStack and opcodes 44 to 46 rely on.
     */
    private void callFunction(int target, int header, int returnAddress, int tag)
    {
        frameIndex += 5;
        frames[frameIndex] = returnAddress;
        frames[frameIndex + 1] = frameBase;
        frames[frameIndex + 3] = tag;
        pc = target;
        frameBase = stackTop;
        if (header != 0)
        {
            // Reserves locals by raising the top; the slots keep whatever values were there
            // before.
            stackTop += charBuffer[header + 2];
            frames[frameIndex + 2] = charBuffer[header + 1];
        } else
        {
            frames[frameIndex + 2] = 0;
        }
        frames[frameIndex + 4] = stackTop;
    }

    /**
     * Undoes callFunction: the result, when the flags ask for one, is taken from the top before
     * the frame's slots are discarded and is pushed again onto the caller's stack, and the popped
     * frame's tag is returned so runScript can stop on a nonzero tag.
     */
    private int returnFromCall()
    {
        boolean hasResult;
        int result;
        // With frameBase 20 and flags 0x102 the result is kept and two slots are dropped:
        // stackTop becomes 18, then the result is pushed at 19.
        if ((frames[frameIndex + 2] & 256) != 0)
        {
            hasResult = true;
            result = stack[stackTop];
        } else
        {
            hasResult = false;
            result = 0;
        }
        // The low byte of the flags is the number of slots below frameBase, such as arguments,
        // that the return also removes.
        stackTop = frameBase - (frames[frameIndex + 2] & 255);
        frameBase = frames[frameIndex + 1];
        pc = frames[frameIndex];
        frameIndex -= 5;
        if (hasResult)
        {
            stack[++stackTop] = result;
        }
        // After the pop, frameIndex + 8 is the tag slot of the frame just removed.
        return frames[frameIndex + 8];
    }

    /**
     * Writes word offset of the block whose base native 5 stores in registers[0]; natives 1 to 4
     * use word 1 as a flag and word 2 as a bitmap base address.
     */
    private final void setLocalWord(int offset, int value)
    {
        charBuffer[registers[0] + offset] = (char) value;
    }

    /**
     * Reads word offset of the same block.
     */
    private final int getLocalWord(int offset)
    {
        return charBuffer[registers[0] + offset];
    }

    /**
     * Bit n lives in word base + n / 16 at position n % 16, so bit 35 is bit 3 of word base + 2.
     */
    private boolean testBitmap(int base, int bit)
    {
        if ((charBuffer[base + (bit >> 4)] & 1 << (bit & 15)) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Runs native call opcode; arguments are popped in order, so the first pop is the value the
     * script pushed last. Returning true makes runScript yield: the cases that push a waiting
     * state (transitions, lists, dialogue, mini game) and the menu resets. Natives 36 to 38 change
     * state but return false, so the script keeps running in the same tick.
     */
    private final boolean executeOp(int opcode)
    {
        int value;

        switch (opcode)
        {
        case 1:
            // Transition type chosen by registers[19]; state 8 counts registers[1] down and
            // paintScreen draws it with the stage reversed, then popState returns to the caller.
            registers[19] = pop();
            registers[1] = transitionSteps[registers[19]];
            setLocalWord(1, 0);
            pushState(8);
            return true;

        case 2:
            registers[19] = pop();
            // Like native 1 but runs state 7, which draws the stage directly and lasts one tick
            // longer.
            registers[1] = transitionSteps[registers[19]] + 1;
            pushState(7);
            return true;

        case 3:
            // Sets or clears one bit of the bitmap at word 2 of the block; the bit number is
            // popped first, then the flag.
            value = pop();
            int flag = pop();
            int index = getLocalWord(2) + (value >> 4);
            int shift = value & 15;
            if (flag != 0)
            {
                charBuffer[index] = (char) (charBuffer[index] | (1 << shift));
            } else
            {
                charBuffer[index] = (char)(charBuffer[index] & ~(1 << shift));
            }
            break;

        case 4:
            int bit = pop();
            push(testBitmap(getLocalWord(2), bit) ? 1 : 0);
            break;

        case 5:
            // Base of the word block used by getLocalWord and setLocalWord; the char cast keeps
            // 0..65535.
            registers[0] = (char) pop();
            break;

        case 6:
            int code;
            // The value 12191 prints the interpreter's frameBase, frameIndex, pc and stackTop
            // instead of itself.
            if ((code = pop()) == 12191)
            {
                // Debug output: any other value is simply printed.
                System.out.println("" + frameBase + " " + frameIndex + " " + pc + " " + stackTop);
            } else
            {
                System.out.println(code);
            }
            break;

        case 7:
            // Pops the register index, then the value, both truncated to short; an index outside
            // 0..67 throws into runScript's catch.
            short slot = (short)pop();
            short amount = (short)pop();
            registers[slot] = amount;
            break;

        case 8:
            // Replaces a register index on the stack with that register's value.
            push(registers[pop()]);
            break;

        case 9:
            // Opens the one-column list. Native 9 pops nothing itself: on its first tick state 10
            // pops the list address, then lines per entry, then the timer index, so the script
            // must push them in the reverse order.
            listReady = false;
            pushState(10);
            cursor = 0;
            wipeStep = 0;
            return true;

        case 10:
            value = pop();
            int delta = pop();
            // Pops the register index, then a delta that is added after truncation to short.
            registers[value] += (short) delta;
            break;

        case 11:
            push(nextRandomByte());
            break;

        case 12:
            // Drops every saved state before rebuilding the menu, so no popState can return into
            // the abandoned game.
            resetStateDepth();
            initMenu();
            return true;

        case 13:
            // The argument is the address of the range table that chooses which parts of word
            // memory are saved.
            saveGame(pop());
            break;

        case 14:
            // Pushes 1 on success or 0 on failure, so the script can branch on the result.
            loadGame(pop());
            break;

        case 15:
            // Starts a dialogue at the text address on the stack: the first word there is the text
            // end stored in registers[5], and reading starts at offset 1, after that length word.
            // Speaker and pose are reset to -1 so the first page sets them.
            layoutPending = true;
            registers[3] = (char) pop();
            registers[4] = 0;
            registers[5] = (short)charBuffer[registers[3]];
            registers[4]++;
            registers[7] = -1;
            registers[6] = -1;
            pushState(9);
            return true;

        case 16:
            // The prompt digits are drawn from random bytes modulo 9, so 0..8; the popped value is
            // the difficulty index into stepTicks.
            promptTicks = 0;
            elapsed = -5L;
            promptDigit = nextRandomByte() % 9;
            nextDigit = nextRandomByte() % 9;
            energy = 50;
            registers[18] = pop();
            pushState(11);
            return true;

        case 17:
            // Background mode: paintLayers skips slot 0 when it is nonzero, and
            // drawStatusBackground fills black for 0 or 1 and red otherwise.
            registers[12] = pop();
            break;

        case 18:
            // Restarts the period that sets the time-up flag after five minutes of counted play.
            playTime = 0;
            break;

        case 19:
            // Java evaluates arguments left to right, so the first pop becomes frame; the script
            // pushes param first and frame last. The same order holds for every multi-argument
            // native below.
            addObject(pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 20:
            addPalettedObject(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 21:
            addGlidingObject(pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 22:
            removeObject(pop());
            break;

        case 23:
            truncateLayers(pop());
            break;

        case 24:
            addCompositeFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 25:
            addGlidingFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 26:
            // Figure settings reused when dialogue changes pose, when the figure blinks and by
            // showBaseLayer: set, variant, x plus 30, and y.
            registers[20] = pop();
            registers[21] = pop();
            registers[22] = pop() + 30;
            registers[23] = pop();
            break;

        case 27:
            // Layer type used when the figure is redrawn in those cases.
            registers[24] = pop();
            break;

        case 28:
            // setObjectType(slot, type, param).
            setObjectType(pop(), pop(), pop());
            break;

        case 29:
            // Slides the figure layers 110 pixels left over the popped number of steps plus one.
            slideLayersOut(pop());
            break;

        case 30:
            // Arguments are popped as (type, parameter) for the figure redraw in showBaseLayer.
            showBaseLayer(pop(), pop());
            break;

        case 31:
            moveAllLayers(pop(), pop(), pop());
            break;

        case 32:
            startShake(pop(), pop());
            break;

        case 33:
            // Opens the two-column grid list; on its first tick state 12 pops the list address and
            // the preselected entry.
            listReady = false;
            pushState(12);
            cursor = 0;
            return true;

        case 34:
            addScaledSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 35:
            addScaledFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());
            break;

        case 36:
            // The read-only name screen is pushed but the script is not paused, so it keeps
            // running in this tick and the new state takes over from the next one.
            pushState(14);
            cursor = 0;
            break;

        case 37:
            pushState(6);
            scrollLine = 0;
            break;

        case 38:
            pushState(5);
            scrollLine = 0;
            break;

        case 39:
            // Address of the text that buildNameReport appends after the percentages.
            registers[34] = (char) pop();
            break;

        case 40:
            pop();
            pop();
            break;

        case 41:
            // Sets the state directly instead of pushing it, so the ending has no way back; state
            // 17 finishes with initMenu.
            endingIndex = pop();
            state = 17;
            endingY = 208;
            break;

        case 42:
            // Eleven values are popped; the ten kept go to addVector as shape, motion, colour, x,
            // y, width, height, target x, target y and duration.
            int first = pop();
            int second = pop();
            int third = pop();
            int fourth = pop();
            int fifth = pop();
            int sixth = pop();
            int seventh = pop();
            int eighth = pop();
            int ninth = pop();
            int tenth = pop();
            // The eleventh argument is discarded
            pop();
            addVector(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth);
            break;

        case 43:
            // placeObject(slot, dx, dy, ticks).
            placeObject(pop(), pop(), pop(), pop());
            break;

        case 44:
            // resizeObject(slot, scale, x, y).
            resizeObject(pop(), pop(), pop(), pop());
            break;

        case 45:
            // Unlike native 12 this keeps the saved states, the layers and the script position.
            openMainMenu();
            return true;

        default:
            break;
        }
        return false;
    }

    /**
     * Releases the arrays of every slot from count upward and lowers the count; count 1 keeps the
     * background in slot 0 while the figure is rebuilt.
     */
    private void truncateLayers(int count)
    {
        // Only shrinks: a count at or above layerCount changes nothing.
        if (count >= layerCount)
        {
            return;
        }
        for (int j = count; j < layerCount; j++)
        {
            layerPixels[j] = null;
            layerBuffers[j] = null;
            blocked[j] = null;
        }

        layerCount = count;
        registers[25] = layerCount;
    }

    private void pushState(int newState)
    {
        // Saves the current state for popState. stateStack holds 10 saved states.
        stateStack[stateDepth] = state;
        state = newState;
        stateDepth++;
    }

    /**
     * Restores the most recently saved state; the list and mini-game states push their result
     * before calling it, so the script finds the answer on its stack when it resumes.
     */
    private void popState()
    {
        stateDepth--;
        state = stateStack[stateDepth];
    }

    /**
     * Leaves state unchanged; both callers follow it with initMenu, which sets state 2.
     */
    private void resetStateDepth()
    {
        stateDepth = 0;
    }


    /**
     * Reads the current hour and minute into the clock fields
     */
    private void updateClock() {
        clockDate.setTime(System.currentTimeMillis());
        calendar.setTime(clockDate);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        // Mirrors the hour into a register so the script can react to the real time of day.
        registers[9] = hour;
    }

    /**
     * Main paint method - renders the game to screen
     */
    public final void paint(Graphics g) {
        graphics = g;
        // The Graphics may differ between paint calls, so its DirectGraphics view is fetched again
        // each time.
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(font);
        paintScreen();
    }

    /**
     * Draws transition effects between screens
     */
    private void drawTransition(int stage, int type) {
        switch (type) {
            case 0: {
                // Pixelated transition
                graphics.setClip(0, 25, 176, 127);
                // The step count cancels out, so d is 2 * stage: with 4 steps and stage 3 this
                // gives 6-pixel black squares centred by y = 1 in 8-pixel cells.
                int d = (2 * transitionSteps[type] * stage) / transitionSteps[type];
                int y = (2 * transitionSteps[type] - d) >> 1;
                
                for (int j = 0; j < 208; j += 2 * transitionSteps[type]) {
                    for (int i = 0; i < 176; i += 2 * transitionSteps[type]) {
                        graphics.setColor(0x000000);
                        graphics.fillRect(i + y, j + y, d, d);
                    }
                }
                break;
            }

            case 1: {
                // Slide down transition
                int x = (127 * stage) / transitionSteps[type] + 1;
                graphics.setColor(0xcccccc);
                graphics.fillRect(0, 25, 176, x);
                int y = 25 + x;
                for (int i = 0; i < 176; i++) {
                    graphics.drawLine(i, y, i, y + (nextRandomByte() >> 4));
                }
                break;
            }

            case 2: {
                // Horizontal wipe
                graphics.setClip(0, 0, 176, 208);
                // Vertical black bars 2 * stage wide, centred in columns 2 * steps apart across
                // the whole screen.
                int d = 2 * transitionSteps[type] * stage / transitionSteps[type];
                int x = (2 * transitionSteps[type] - d) >> 1;
                
                for (int i = 0; i < 176; i += 2 * transitionSteps[type]) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(i + x, 0, d, 208);
                }
                break;
            }

            case 3: {
                // Vertical wipe
                graphics.setClip(0, 0, 176, 208);
                // Horizontal bars of the same width, centred in rows 2 * steps apart.
                int d = 2 * transitionSteps[type] * stage / transitionSteps[type];
                int y = (2 * transitionSteps[type] - d) >> 1;
                
                for (int i = 0; i < 208; i += 2 * transitionSteps[type]) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, i + y, 176, d);
                }
                break;
            }
        }
        // The transition types set different clips, so the full screen clip is restored for the
        // next drawing step.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws a number string at specified position using the digit strip
     */
    private void drawNumber(int number, int x, int y) {
        // Intended for non-negative values: each character is taken as a digit, and the strip is
        // shifted left by digit * 11 within an 11-pixel clip, so digit 7 in the first cell draws
        // the strip at x - 77.
        String digits = Integer.toString(number);
        for (int i = 0; i < digits.length(); i++) {
            int j = digits.charAt(i) - 48;
            graphics.setClip(x + i * 11, y, 11, 16);
            graphics.drawImage(uiImages[1], x + (i - j) * 11, y, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws a number, right-aligned at x when rightAligned is set
     */
    private void drawNumberAligned(int number, int x, int y, boolean rightAligned) {
        String digits = Integer.toString(number);
        if (rightAligned) {
            // Right alignment moves the start left by 11 pixels per digit: hour 9 at x 34 starts
            // at 23, hour 12 at 12.
            x -= 11 * digits.length();
        }
        drawNumber(number, x, y);
    }

    /**
     * Draws a frame from a sprite sheet 
     */
    private void drawFrameSprite(int strip, int frame, int x, int y) {
        // Strip 0 has 7 by 9 cells and strip 1 has 12 by 18 cells; the frame number selects the
        // cell by shifting the strip left.
        graphics.setClip(x, y, digitWidths[strip], digitHeights[strip]);
        graphics.drawImage(spriteImages[4 + strip], x - frame * digitWidths[strip], y, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws text with alignment
     */
    private void drawAlignedText(String text, int x, int y, int align) {
        // Assumes 12 pixels per character whatever the glyph. align 0 leaves x as the left edge.
        int len = 6 * text.length() * 2;
        switch (align) {
            case 1: x -= len >> 1; break;    // Center
            case 2: x -= len; break;         // Right
        }

        // Anchor 0 is treated as top-left by MIDP's drawString.
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Draws the main HUD (frame, energy bar, clock and current name)
     */
    private void drawHud(boolean hideClock) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[0], 0, 0, 0);
        // The bar level in registers[17] runs 0..20 and maps to 0..26 pixels, so 15 gives 19
        // pixels.
        int barWidth = 26 * registers[17] / 20;
        graphics.setColor(9276014);
        graphics.fillRect(138, 8, barWidth, 8);
        graphics.setColor(16380875);
        // With the time-up flag set, the inner bar turns red on two of every four ticks.
        if (registers[31] == 1 && (tickCount & 3L) < 2L) {
            graphics.setColor(0xff0000);
        }
        graphics.fillRect(138, 9, barWidth, 6);
        graphics.setColor(10723984);
        // The bottom bar is built from the left and right parts of uiImages[5], clipped at
        // edgeInsets[5], with uiImages[6] between them drawn in two clipped parts.
        graphics.fillRect(0, 208 - uiImages[5].getHeight(), 176, uiImages[5].getHeight());
        graphics.setClip(0, 208 - uiImages[5].getHeight(), edgeInsets[5], uiImages[5].getHeight());
        graphics.drawImage(uiImages[5], 0, 208 - uiImages[5].getHeight(), 0);
        graphics.setClip(176 - uiImages[5].getWidth() + edgeInsets[5], 208 - uiImages[5].getHeight(), uiImages[5].getWidth() - edgeInsets[5],
                uiImages[5].getHeight());
        graphics.drawImage(uiImages[5], 176 - uiImages[5].getWidth(), 208 - uiImages[5].getHeight(), 0);
        graphics.setClip(edgeInsets[5], 208 - uiImages[5].getHeight(), uiImages[6].getWidth(), edgeInsets[6]);
        graphics.drawImage(uiImages[6], edgeInsets[5], 208 - uiImages[5].getHeight(), 0);
        graphics.setClip(edgeInsets[5], 208 - uiImages[6].getHeight() + edgeInsets[6], uiImages[6].getWidth(), uiImages[6].getHeight() - edgeInsets[6]);
        graphics.drawImage(uiImages[6], edgeInsets[5], 208 - uiImages[6].getHeight(), 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[7], 0, 208 - uiImages[5].getHeight() - uiImages[7].getHeight(), 0);
        if (!hideClock) {
        
            drawNumberAligned(hour, 34, 4, true);
            // Minutes below 10 get a separate 0 digit at x 42 and the minute at 53, 11 pixels
            // further.
            if (minute < 10) {
                drawNumber(0, 42, 4);
                drawNumber(minute, 53, 4);
            } else {
                drawNumber(minute, 42, 4);
            }
            // Blinking clock separator
            if ((tickCount & 7L) <= 3L) {
                graphics.setClip(35, 7, 6, 10);
                // The colon comes from the digit strip: drawing it at x -75 puts strip columns
                // 110..115 under the clip, the cell after the ten digits 0..9.
                graphics.drawImage(uiImages[1], -75, 7, 0);
                graphics.setClip(0, 0, 176, 208);
            }
            graphics.setColor(5526603);
            // Draws a shadow one pixel right and down, then the text on top. registers[27]
            // must be a valid index into placeNames.
            drawAlignedText(placeNames[registers[27]], 96, 7, 1);
            graphics.setColor(16447992);
            drawAlignedText(placeNames[registers[27]], 95, 6, 1);
        }
    }

    /**
     * Draws colored background based on game state
     */
    private void drawStatusBackground() {
        // Fills the play area from y 25 to 151 behind the layers; the red fill is used when
        // registers[12] is 2 or more.
        if (status != 0) {
            return;
        } else if (registers[12] == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 25, 176, 127);
            return;
        } else if (registers[12] == 1) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0xff0000);
        }
        graphics.fillRect(0, 25, 176, 127);
    }

    /**
     * Draws the menu rows with the animated selection markers
     */
    private void drawMainMenu() {
        // Six menu rows of 13 pixels: row i clips a 13-pixel band 16 pixels apart from y 100 and
        // shifts menuImages[0] up by i * 13, so each band shows its own row.
        for (int i = 0; i <= 5; i++) {
            graphics.setClip(54, 100 + i * 16, 67, 13);
            graphics.drawImage(menuImages[0], 54, 100 + i * 16 - i * 13, 0);
        }

        // Animated cursor bars
        graphics.setClip(50 - menuImages[1].getWidth() + 34, 100 + cursor * 16, 17, 13);
        // The left marker sits in a 17-pixel clip; the pulse draws a second copy shifted by 17 *
        // (2 - b) pixels.
        graphics
                .drawImage(menuImages[1], 50 - menuImages[1].getWidth() + 34, 100 + cursor * 16, 0);
        int b;
        if ((b = markerOffsets[(int) tickCount & 3]) > 0) {
            graphics.drawImage(menuImages[1], 50 - menuImages[1].getWidth() + (2 - b) * 17, 100 + cursor * 16, 0);
        }

        graphics.setClip(125, 100 + cursor * 16, 17, 13);
        // Manipulation 1 mirrors the marker horizontally for the right side.
        drawTransformedImage(menuImages[1], 91, 100 + cursor * 16, 1);
        if (b > 0) {
            drawTransformedImage(menuImages[1], 125 - 17 * (2 - b), 100 + cursor * 16, 1);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws decorative background frame
     */
    private void drawBackdrop() {
        // Grey fill with a frame made from clipped slices of uiImages[3] along the edges,
        // ornaments from uiImages[4] at the corners and centres, and the bottom 14 pixels kept for
        // the soft key bar.
        graphics.setColor(10723984);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setClip(0, 0, edgeInsets[3], 30);
        graphics.drawImage(uiImages[3], 0, 0, 0);
        for (int y = 30; y < 96; y += 20) {
            graphics.setClip(0, y, 4, 20);
            graphics.drawImage(uiImages[3], 0, y - 10, 0);
        }
        graphics.setClip(0, 96, edgeInsets[3], 98);
        graphics.drawImage(uiImages[3], 0, 208 - uiImages[3].getHeight() - 14, 0);
        graphics.setClip(176 - uiImages[3].getWidth() + edgeInsets[3], 0, uiImages[3].getWidth() - edgeInsets[3], 100);
        graphics.drawImage(uiImages[3], 176 - uiImages[3].getWidth(), 0, 0);
        for (int x = 100; x < 154; x += 40) {
            graphics.setClip(172, x, 4, 40);
            graphics.drawImage(uiImages[3], 176 - uiImages[3].getWidth(), x - 60, 0);
        }
        graphics.setClip(176 - uiImages[3].getWidth() + edgeInsets[3], 154, uiImages[3].getWidth() - edgeInsets[3], 40);
        graphics.drawImage(uiImages[3], 176 - uiImages[3].getWidth(), 208 - uiImages[3].getHeight() - 14, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[4], edgeInsets[3], 0, 0);
        graphics.drawImage(uiImages[4], 176 - uiImages[3].getWidth() + edgeInsets[3] - uiImages[4].getWidth(), 0, 0);
        graphics.drawImage(uiImages[4], 176 - uiImages[4].getWidth() >> 1, 0, 0);
        graphics.drawImage(uiImages[4], edgeInsets[3], 208 - uiImages[4].getHeight() - 14, 0);
        graphics.drawImage(uiImages[4], 176 - uiImages[3].getWidth() + edgeInsets[3] - uiImages[4].getWidth(), 208 - uiImages[4].getHeight()
                - 14, 0);
        graphics.drawImage(uiImages[4], 176 - uiImages[4].getWidth() >> 1, 208 - uiImages[4].getHeight() - 14, 0);
        graphics.setClip(0, 194, 176, 14);
        graphics.drawImage(uiImages[5], 0, 208 - uiImages[5].getHeight(), 0);
        graphics.drawImage(uiImages[5], 176 - uiImages[5].getWidth(), 208 - uiImages[5].getHeight(), 0);
        graphics.drawImage(uiImages[6], edgeInsets[5], 208 - uiImages[6].getHeight(), 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Displays help screen with scrollable text
     */
    private void showHelp() {
        drawBackdrop( );
        graphics.setColor(5526603);
        drawAlignedText("帮助", 89, 9, 1);
        graphics.setColor(16447992);
        drawAlignedText("帮助", 88, 8, 1);
        // Wraps within 150 by 155 pixels at x 13, y 30, starting scrollLine lines down, and keeps
        // the total for scrolling; the text must be drawn before drawScrollBar so pageLines is
        // current.
        lineCount = drawWrappedText(helpText, scrollLine, 13, 30, 150, 155, true);
        drawScrollBar();
    }

    /**
     * Displays about screen with scrollable text
     */
    private void showAbout() {

        drawBackdrop( );
        graphics.setColor(5526603);
        drawAlignedText("关于", 89, 9, 1);
        graphics.setColor(16447992);
        drawAlignedText("关于", 88, 8, 1);
        lineCount = drawWrappedText(aboutText, scrollLine, 13, 30, 150, 155, true);
        drawScrollBar();
    }

    /**
     * Draws scroll bar for text content
     */
    private void drawScrollBar() {
   
        graphics.setColor(0);
        graphics.drawLine(169, 57, 169, 190);
        graphics.setColor(10250529);
        graphics.fillRect(170, 57, 3, 134);
        if (lineCount > pageLines) {
            graphics.setColor(13024883);
            // Thumb size per line in 8.8 fixed point (134 pixels of track)
            int i = 34304 / lineCount;
            // With 22 lines and 11 per page the per-line size is 34304 / 22 = 1559 and the thumb
            // is 1559 * 11 >> 8 = 66 pixels; on the last page it is pinned to the track's bottom
            // so rounding leaves no gap.
            if (scrollLine + pageLines == lineCount) {
                graphics.fillRect(170, 191 - (i * pageLines >> 8), 3, i * pageLines >> 8);
                return;
            }
            
                graphics.fillRect(170, 57 + (i * scrollLine >> 8), 3, i * pageLines >> 8);
            
        }
    }

    /**
     * Draws the left and right soft key icons
     */
    private void drawSoftKeys(int left, int right) {
        // uiImages[8] is a strip of 24-pixel labels; both sides select cell n of the strip, and -1
        // hides that side.
        graphics.setColor(0xffffff);
        if (left != -1) {
            graphics.setClip(8, 196, 24, 12);
            graphics.drawImage(uiImages[8], 8 - left * 24, 196, 0);
        }
        if (right != -1) {
            graphics.setClip(144, 196, 24, 12);
            graphics.drawImage(uiImages[8], 168 - (right + 1) * 24, 196, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws hero name input screen
     */
    private void drawHeroName(boolean editable) {
        drawBackdrop( );
        if (!editable) {
            // Grey for the read-only view of state 14, white on the editable screen of state 13.
            graphics.setColor(0xcccccc);
        } else {
            graphics.setColor(0xffffff);
        }
        drawAlignedText("主角名：" + heroName, 88, 99, 1);
    }

    /**
     * Draws the pause menu
     */
    private void drawPauseMenu() {
        drawBackdrop( );
        graphics.setColor(9798482);
        // The highlight bar sits behind the current item; items are 30 pixels apart from y 30.
        graphics.fillRect(20, 30 + 30 * cursor - 2, 136, 16);
        for (int i = 0; i < 5; i++) {
            graphics.setColor(5526603);
            drawAlignedText(labels[i], 89, 30 + 30 * i + 1, 1);
            graphics.setColor(16447992);
            drawAlignedText(labels[i], 88, 30 + 30 * i, 1);
        }
     
    }

    /**
     * Core text wrapping and drawing method
     */
    private final int drawWrappedChars(char[] c, int start, int end, int offset, 
            int x, int y, int maxWidth, int maxHeight, boolean draw) {
        int charIndex = start;
        int lineStart = start;
        int lineWidth = 0;
        int line = 0;
        // Sets the shared field pageLines to the visible line count, for example 155 / 14 = 11.
        // drawScrollBar reads it, so text must be drawn before the scroll bar.
        pageLines = maxHeight / 14;
        
        while (charIndex < end) {
            // Lines before offset get y values above the box and are counted but not drawn, which
            // is how scrolling skips them.
            int lineY = y + 14 * (line - offset);
            char ch = c[charIndex];
            
            // Handle line break
            if (ch == '\n') {
                // A newline ends the line; an empty line draws nothing but still counts.
                if (draw && line >= offset && line < offset + pageLines && charIndex > lineStart) {
                    graphics.drawChars(c, lineStart, charIndex - lineStart, x, lineY, 0);
                }
                line++;
                charIndex++;
                lineWidth = 0;
                lineStart = charIndex;
                continue;
            }
            
            // Handle word wrapping
            lineWidth += font.charWidth(ch);
            // The character that overflowed is not consumed, so it starts the next line; only the
            // characters before it are drawn on this one.
            if (lineWidth > maxWidth) {
                if (draw && line >= offset && line < offset + pageLines) {
                    graphics.drawChars(c, lineStart, charIndex - lineStart, x, lineY, 0);
                }
                line++;
                lineWidth = 0;
                lineStart = charIndex;
                continue;
            }
            
            charIndex++;
        }
        
        // Draw remaining text
        if (draw && charIndex > lineStart) {
            if (line >= offset && line < offset + pageLines) {
                graphics.drawChars(c, lineStart, charIndex - lineStart, x, 
                        y + 14 * (line - offset), 0);
            }
            line++;
        }
        // Returns the total line count; the help and about screens store it as lineCount for
        // scrolling.
        return line;
    }

    /**
     * Draws wrapped text from string
     */
    private final int drawWrappedText(String content, int offset, int x, int y, int width, int height, boolean draw) {
        // Converts the string so the char-array wrapper can draw slices of it with drawChars.
        char[] charArray = content.toCharArray();
        return drawWrappedChars(charArray, 0, charArray.length, offset, x, y, width, height, draw);
    }

    /**
     * Draws an image with a DirectGraphics manipulation
     */
    private void drawTransformedImage(Image image, int x, int y, int state) {
        // Index into manipulations: 1 mirrors horizontally, 2 flips vertically, and 4 and 5 add a
        // rotation.
        directGraphics.drawImage(image, x, y, 0, manipulations[state]);
    }

    /**
     * Draws an ARGB pixel block using direct graphics
     */
    private void drawPixelBlock(int[] pixels, int x, int y, int width, int height) {
        // 8888 is Nokia's ARGB int format; with transparency on, pixels left at 0 have zero alpha
        // and are skipped, while palette colours carry full alpha because loadPalette ORs in
        // 0xff000000.
        directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, manipulations[0], 8888);
    }

    /**
     * Draws animated selection cursor
     */
    private void drawCursor(int x, int y) {
        graphics.setClip(x, y, 6, 13);
        // uiImages[2] is a strip of 6-pixel frames cycled 0, 1, 2, 1 with the tick count.
        graphics.drawImage(uiImages[2], x - 6 * arrowOffsets[(int) tickCount & 3], y, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    // Utility methods
    private final int nextRandomByte() {
        // Masking keeps the low 8 bits, so the result is always 0..255.
        return random.nextInt() & 0xff;
    }

    /**
     * Main game loop
     */
    public final void run() {
        while (running) {
            try {
                long start = System.currentTimeMillis();

                // Update game state
                updateState();
                // serviceRepaints blocks until the paint has finished, so update and paint never
                // overlap and each update is drawn once.
                repaint();
                serviceRepaints();
                Thread.sleep(10L);
                Thread.yield();

                // Frame rate control (~10 FPS)
                while (System.currentTimeMillis() - start < 100L) {
                    Thread.yield();
                }
                
                // Accumulate elapsed time; flag register 31 after five minutes
                if (clockRunning) {
                    // The whole frame time, waiting included, is added, and only for ticks whose
                    // state set clockRunning.
                    playTime = (int) (playTime + (System.currentTimeMillis() - start));
                    // The five-minute check runs only every 16th tick, so the flag can be set up
                    // to 16 ticks late.
                    if ((tickCount & 15L) == 0L && playTime >= 300000) {
                        registers[31] = 1;
                    }
                }
                // tickCount counts frames; blink phases are taken from its low bits.
                tickCount += 1L;
            } catch (Exception e) {
                // A failing tick is printed and the loop carries on with the next one.
                e.printStackTrace();
            }
        }
        CMidlet.quit();
    }

    /**
     * Initialize game resources and state
     */
    private void initGame() {
        // Runs on the game thread inside the splash state; each advanceLoading repaints
        // synchronously, so the bar moves between loading steps.
        advanceLoading(0);  
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        running = true;
        advanceLoading(5);  
        // The script must be loaded before state 1 starts calling runScript at the end of this
        // method.
        loadResources();
        advanceLoading(15);  
        
        playTime = 0;
        clockRunning = false;
        loadPalette();
        advanceLoading(25);  
        loadFrameBlocks();
        advanceLoading(45);  
        loadBackgroundBlocks();
        advanceLoading(65);  
        loadUiImages();
        advanceLoading(75);  
        loadSpriteImages();
        advanceLoading(85);  
        loadMenuImages();
        advanceLoading(90);  
        updateClock();
        advanceLoading(92);  
        loadHeroName();
        advanceLoading(93);  
        loadParticleImages();
        advanceLoading(100);  // Loading complete
        // State 1 runs the script from pc 0 with registers[35] set; key 5 clears that flag again
        // when jumping to the menu.
        state = 1;
        registers[35] = 1;
    }

    /**
     * Read 32-bit little-endian integer from input stream
     */
    private static int readLittleEndianInt(InputStream in) throws IOException {
        // Bytes come low first: 0x10 0x20 0x30 0x40 read as 0x40302010.
        return ((in.read() & 0xff) | ((in.read() << 8) & 0xff00) | ((in.read() << 16) & 0xff0000) | ((in.read() << 24) & 0xff000000));
    }

    /**
     * Load color palette from resources
     */
    private void loadPalette() {
        try {
            InputStream in = getClass().getResourceAsStream("/pal");
            // 0x700 = 1792 colours, 112 rows of 16; colour index c of palette row r is entry r *
            // 16 + c.
            palette = new int[0x700];
            for (int i = 0; i < 0x700; i++) {
                // Alpha is forced to opaque so any coloured pixel is drawn by drawPixelBlock.
                palette[i] = (readLittleEndianInt(in) | 0xff000000);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Load frame blocks from resources
     */
    private void loadFrameBlocks() {
        try {
            InputStream in = getClass().getResourceAsStream("/g");
            // Each record is a width byte, a height byte and width * height palette index bytes;
            // the size is moved to the end of the array so the pixels start at index 0.
            for (int i = 0; i < 76; i++) {
                int cols = 255 & in.read();
                int rows = 255 & in.read();
                frameData[i] = new byte[cols * rows + 2];
                new DataInputStream(in).readFully(frameData[i], 0, frameData[i].length - 2);
                frameData[i][frameData[i].length - 2] = (byte) (0xff & cols);
                frameData[i][frameData[i].length - 1] = (byte) (0xff & rows);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Load background blocks from resources
     */
    private void loadBackgroundBlocks() {
        try {
            InputStream in = getClass().getResourceAsStream("/bg");
            // Same record format as "/g", filling slots 76 up to 106.
            for (int i = 76; i < 76 + 31; i++) {
                int cols = 255 & in.read();
                int rows = 255 & in.read();
           
                frameData[i] = new byte[cols * rows + 2];
                new DataInputStream(in).readFully(frameData[i], 0, frameData[i].length - 2);
                frameData[i][frameData[i].length - 2] = (byte) (0xff & cols);
                frameData[i][frameData[i].length - 1] = (byte) (0xff & rows);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Load UI images from resources
     */
    private void loadUiImages() {
        try {
            InputStream in = getClass().getResourceAsStream("/ui");
            byte[] b = null;
            for (int i = 0; i < 11; i++) {
                // Each image is a 16-bit little-endian length followed by that many bytes of
                // encoded image data; the buffer is only reallocated when an image is larger than
                // the one before.
                short hiWord = readShort(in);
                if (b == null || b.length < hiWord) {
                    b = new byte[hiWord];
                }
                new DataInputStream(in).readFully(b, 0, hiWord);
                uiImages[i] = Image.createImage(b, 0, hiWord);
            }
            in.close();
        } catch (Exception e) {
            // Image loading failed
        }
    }

    /**
     * Load sprite images from resources
     */
    private void loadSpriteImages() {
        try {
            InputStream in = getClass().getResourceAsStream("/sg");
            byte[] b = null;
            for (int i = 0; i < 12; i++) {
                // Same length-prefixed format as "/ui", for twelve images.
                short hiWord = readShort(in);
                if (b == null || b.length < hiWord) {
                    b = new byte[hiWord];
                }
                new DataInputStream(in).readFully(b, 0, hiWord);
                spriteImages[i] = Image.createImage(b, 0, hiWord);
            }
            in.close();
        } catch (Exception e) {
            // Image loading failed
        }
    }

    /**
     * Load menu images from resources
     */
    private void loadMenuImages() {
        try {
            InputStream in = getClass().getResourceAsStream("/mu");
            byte[] b = null;
            for (int i = 0; i < 2; i++) {
                // Same format, for the two menu images.
                short hiWord = readShort(in);
                if (b == null || b.length < hiWord) {
                    b = new byte[hiWord];
                }
                new DataInputStream(in).readFully(b, 0, hiWord);
                menuImages[i] = Image.createImage(b, 0, hiWord);
            }
            in.close();
        } catch (Exception e) {
            // Image loading failed
        }
    }

    /**
     * Draws the list box for state 10 (grid false, one column, optional countdown gauge and
     * paging) and state 12 (grid true, two columns, 14 cells). entryTexts and entryLengths must
     * already be loaded for registers[10] entries, which the callers ensure by testing listReady.
     */
    private void drawChoices(boolean grid) {
        int edgeLength;
        int startIndex;
        graphics.setColor(0xa3a290);
        // The box background and its left and right edge slices from uiImages[3], with uiImages[4]
        // ornaments at top and bottom.
        graphics.fillRect(10, 32,
                uiImages[3].getWidth() + uiImages[4].getWidth() - 4,
                uiImages[3].getHeight() - 4);
        graphics.setClip(8, 30,
                edgeInsets[3], uiImages[3].getHeight());
        graphics.drawImage(uiImages[3], 8, 30, 0);
        graphics.setClip(
                8 + edgeInsets[3] + uiImages[4].getWidth(),
                30, 100, 200);
        graphics.drawImage(uiImages[3],
                8 + uiImages[4].getWidth(), 30, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[4],
                8 + edgeInsets[3], 30, 0);
        graphics.drawImage(uiImages[4],
                8 + edgeInsets[3], 30 +
                uiImages[3].getHeight() - uiImages[4].getHeight(), 0);
        if (grid) {
            // two-column grid, scrolled by whole rows
            startIndex = 0;
            // startIndex is kept even so entries stay in their columns. With 20 entries and the
            // cursor at 15: min((20 - 13) >> 1 << 1, (15 - 12) >> 1 << 1) = min(6, 2) = 2, and
            // entry 15 appears in row (15 - 2) >> 1 = 6.
            if (cursor >= 14) {
                startIndex = Math.min(
                        (registers[10] - 14 + 1 >> 1) << 1,
                        (cursor - 13 + 1 >> 1) << 1);
            }
            for (int i = 0; i < Math.min(14, registers[10] - startIndex);
                 i++) {
                // The preselected entry from registers[28] gets its two rectangles in swapped
                // colours.
                if (i + startIndex == registers[28]) {
                    graphics.setColor(0x807c64);
                    graphics.fillRect(((i & 1) == 0) ? 27 : 96,
                            34 + (i >> 1) * 14 + 1, 43, 13);
                    graphics.setColor(0x3b3a2f);
                    graphics.fillRect(((i & 1) == 0) ? 24 : 93,
                            34 + (i >> 1) * 14, 40, 13);
                } else {
                    graphics.setColor(0x3b3a2f);
                    graphics.fillRect(((i & 1) == 0) ? 27 : 96,
                            34 + (i >> 1) * 14 + 1, 43, 13);
                    graphics.setColor(0x807c64);
                    graphics.fillRect(((i & 1) == 0) ? 24 : 93,
                            34 + (i >> 1) * 14, 40, 13);
                }
            }
            graphics.setColor(0x8ec2ff);
            // The cursor outline is 12 pixels per character of the entry.
            graphics.drawRect(((cursor & 1) == 0) ? 27 : 96,
                    34 + (cursor - startIndex >> 1) * 14,
                    12 * entryLengths[cursor], 13);
            drawCursor((((cursor & 1) == 0) ? 27 : 96) - 10,
                    34 + (cursor - startIndex >> 1) * 14);
            for (int i = 0; i < Math.min(14, registers[10] - startIndex);
                 i++) {
                if ((i & 1) == 0) {
                    graphics.setColor(0x54544b);
                    graphics.drawChars(entryTexts[i + startIndex], 0, entryLengths[i +
                            startIndex], 28, 35 + (i >> 1) * 14, 0);
                    graphics.setColor(0xfaf9f8);
                    graphics.drawChars(entryTexts[i + startIndex], 0, entryLengths[i +
                            startIndex], 27, 34 + (i >> 1) * 14, 0);
                } else {
                    graphics.setColor(0x54544b);
                    graphics.drawChars(entryTexts[i + startIndex], 0, entryLengths[i +
                            startIndex], 97, 35 + (i >> 1) * 14, 0);
                    graphics.setColor(0xfaf9f8);
                    graphics.drawChars(entryTexts[i + startIndex], 0, entryLengths[i +
                            startIndex], 96, 34 + (i >> 1) * 14, 0);
                }
            }
            // Scroll arrows appear when entries lie above or below the visible cells and bob by 2
            // pixels on alternate ticks.
            if (startIndex > 0) {
                drawTransformedImage(uiImages[9], 12,
                        34 + 2 * ((int) tickCount & 1), 2);
            }
            if (startIndex + 14 < registers[10]) {
                graphics.drawImage(uiImages[9], 159,
                        127 - 2 * ((int) tickCount & 1), 0);
            }
        } else {
            int visibleRows = 0;
            int scrollOffset = 0;
            // Each entry takes registers[11] rows of 14 pixels out of seven: 1 line gives 7
            // visible entries, 2 give 3 and 3 give 2; the value must be 1..7 to avoid a zero
            // divisor or zero rows.
            visibleRows = 7 / registers[11];
            scrollOffset = 0;
            // Scrolling keeps the cursor on the last visible entry while it moves down.
            if (cursor >= visibleRows) {
                scrollOffset = Math.min(registers[10] - visibleRows,
                        cursor - (visibleRows - 1));
            }
            graphics.setColor(0x958352);
            graphics.fillRect(27, 34 +
                    (cursor - scrollOffset) * 14 * registers[11], 110,
                    14 * registers[11]);
            graphics.setColor(0xffffff);
            for (int i = 0; i < Math.min(visibleRows, registers[10] -
                    scrollOffset); i++) {
                // each entry is wrapped into registers[11] lines of 9 chars
                for (int j = 0; j < registers[11]; j++) {
                    graphics.setColor(0x54544b);
                    // Page p of an entry starts at character p * 9 * lines, and line j of that
                    // page 9 * j characters further.
                    graphics.drawChars(entryTexts[i + scrollOffset], 9 * j +
                            entryPages[i + scrollOffset] * 9 * registers[11],
                            Math.min(9, entryLengths[i + scrollOffset] - 9 * j -
                            entryPages[i + scrollOffset] * 9 * registers[11]),
                            28, 35 + (i * registers[11] + j) * 14, 0);
                    graphics.setColor(0xfaf9f8);
                    graphics.drawChars(entryTexts[i + scrollOffset], 9 * j +
                            entryPages[i + scrollOffset] * 9 * registers[11],
                            Math.min(9, entryLengths[i + scrollOffset] - 9 * j -
                            entryPages[i + scrollOffset] * 9 * registers[11]),
                            27, 34 + (i * registers[11] + j) * 14, 0);
                    // Stops after the line that finishes the entry, so short entries do not draw
                    // empty lines.
                    if (9 < entryLengths[i + scrollOffset] - 9 * j -
                            entryPages[i + scrollOffset] * 9 * registers[11]) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (cursor - scrollOffset == i) {
                    // The right arrow means more pages follow and the left arrow means earlier
                    // pages exist; only the cursor entry shows them.
                    if (entryLengths[i + scrollOffset] >
                            (entryPages[i + scrollOffset] + 1) *
                            9 * registers[11]) {
                        drawTransformedImage(uiImages[9], 144,
                                34 + i * registers[11] * 14 + 3, 4);
                    }
                    if (entryPages[i + scrollOffset] > 0) {
                        drawTransformedImage(uiImages[9], 137,
                                34 + i * registers[11] * 14 + 3, 5);
                    }
                }
            }
            if (registers[13] != 3) {
                // countdown gauge drawn as four segments around the box
                int progressValue;
                int activeSegment;
                // The filled amount grows as listTimer counts down. At a quarter of the steps
                // remaining, three quarters of gaugeHeight is filled.
                progressValue = gaugeHeight - listTimer * gaugeHeight /
                        timerTicks[registers[13]];
                graphics.setColor(0xfcf083);
                for (int i = 0; i < 4; i++) {
                    graphics.drawRect(gaugeRects[i << 2],
                            gaugeRects[(i << 2) + 1],
                            gaugeRects[(i << 2) + 2],
                            gaugeRects[(i << 2) + 3]);
                }
                activeSegment = -1;
                for (int i = 0; i < 4; i++) {
                    // Fills whole sides in order while the remainder exceeds them; with 300
                    // filled, side 0 takes 109, side 1 takes 174, and side 2 becomes the active
                    // side with 17 pixels.
                    if (activeSegment == -1 && progressValue > gaugeSizes[i]) {
                        graphics.setColor(0x711719);
                        progressValue -= gaugeSizes[i];
                    } else {
                        graphics.setColor(0x545346);
                        if (activeSegment == -1) {
                            activeSegment = i;
                        }
                    }
                    graphics.fillRect(gaugeRects[i << 2] + 1,
                            gaugeRects[(i << 2) + 1] + 1,
                            gaugeRects[(i << 2) + 2] - 1,
                            gaugeRects[(i << 2) + 3] - 1);
                }
                graphics.setColor(0x711719);
                // The leading edge, up to 4 pixels, is redrawn in a flickering colour.
                edgeLength = (progressValue > 4) ? 4 : progressValue;
                switch (activeSegment) {
                    // Side 0 fills from the bottom up, side 1 left to right, side 2 top down and
                    // side 3 right to left, so the fill travels clockwise around the box.
                    case 0:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                gaugeRects[(activeSegment << 2) + 3] -
                                progressValue, gaugeRects[(activeSegment << 2) + 2] -
                                1, progressValue);
                        // colors needs at least four entries, since the index is tickCount & 3.
                        graphics.setColor(colors[(int) tickCount & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                gaugeRects[(activeSegment << 2) + 3] -
                                progressValue, gaugeRects[(activeSegment << 2) + 2] -
                                1, edgeLength);
                        break;
                    case 1:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                1, progressValue, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        graphics.setColor(colors[(int) tickCount & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1 + progressValue - edgeLength,
                                gaugeRects[(activeSegment << 2) + 1] + 1,
                                edgeLength, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        break;
                    case 2:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                1, gaugeRects[(activeSegment << 2) + 2] - 1,
                                progressValue);
                        graphics.setColor(colors[(int) tickCount & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                1, gaugeRects[(activeSegment << 2) + 1] +
                                1 + progressValue - edgeLength,
                                gaugeRects[(activeSegment << 2) + 2] - 1,
                                edgeLength);
                        break;
                    case 3:
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                gaugeRects[(activeSegment << 2) + 2] -
                                progressValue, gaugeRects[(activeSegment << 2) +
                                1] + 1, progressValue, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        graphics.setColor(colors[(int) tickCount & 3]);
                        graphics.fillRect(gaugeRects[activeSegment << 2] +
                                gaugeRects[(activeSegment << 2) + 2] -
                                progressValue, gaugeRects[(activeSegment << 2) +
                                1] + 1, edgeLength, gaugeRects[(activeSegment << 2) +
                                3] - 1);
                        break;
                    default:
                        break;
                }
            }
            if (scrollOffset > 0) {
                drawTransformedImage(uiImages[9], 12,
                        34 + 2 * ((int) tickCount & 1), 2);
            }
            if (scrollOffset + visibleRows < registers[10]) {
                graphics.drawImage(uiImages[9], 159,
                        127 - 2 * ((int) tickCount & 1), 0);
            }
            // Opening wipe: 10-pixel strips shrink by one pixel per tick as wipeStep rises from 0
            // to 10.
            if (wipeStep < 10) {
                // opening wipe effect
                graphics.setClip(8, 30,
                        uiImages[3].getWidth() + uiImages[4].getWidth(),
                        uiImages[3].getHeight());
                graphics.setColor(0xc6be73);
                for (int i = 8; i < 8 +
                        uiImages[3].getWidth() + uiImages[4].getWidth();
                     i += 10) {
                    graphics.fillRect(i, 30, 10 - wipeStep,
                            uiImages[3].getHeight());
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Advances one tick of the state machine in state. pressedKey holds the key for this tick and
     * is cleared at the end, so each press acts once.
     */
    private void updateState() {
        clockRunning = false;
        // Every 16th tick refreshes the clock fields and registers[9].
        if ((tickCount & 0xfL) == 0L) {
            updateClock();
        }
        // holdTicks counts ticks only once it has been set non-negative. State 9 reads it.
        if (holdTicks >= 0) {
            holdTicks++;
        }
        switch (state) {
            case 0:
                // Each splash image is shown for 15 ticks; after the third one initGame loads
                // everything and sets state 1.
                if (++splashTicks == 15) {
                    if (splashIndex >= 2) {
                        splashImage = null;
                        initGame();
                        break;
                    }
                    splashIndex++;
                    splashImage = null;
                }
                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/l" + splashIndex + ".png");
                        // The tick count restarts only after a successful load. On failure
                        // splashImage stays null and the load is retried next tick.
                        splashTicks = 0;
                    } catch (Exception exception) {
                    }
                }
                break;
            case 1:
                // Resumes the script each tick from where its last yield left it.
                runScript();
                updateAnimations();
                if (registers[36] == 1) {
                    spawnParticle();
                    updateParticles();
                }
                switch (pressedKey) {
                    // Key 5 leaves the script and builds the main menu, clearing both script
                    // flags.
                    case KEY_NUM5: {
                        initMenu();
                        registers[35] = 0;
                        registers[36] = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 2:
                updateAnimations();
                spawnParticle();
                updateParticles();
                // Key codes -1..-7 are Nokia FullCanvas keys: arrows up, down, left and right, the
                // select key -5, and the left and right soft keys -6 and -7.
                switch (pressedKey) {
                    case -6:
                    case -5: {
                        switch (cursor) {
                            case 0: {
                                // Item 0 shows the name check of state 18 before play; item 1
                                // resets the script with registers[30] set so the script can take
                                // its other branch; items 2 to 4 open the name, help and about
                                // screens over the menu; item 5 ends the run loop.
                                registers[14] = 0;
                                state = 18;
                                scrollLine = 0;
                                break;
                            }
                            case 1: {
                                resetScript();
                                registers[30] = 1;
                                state = 3;
                                break;
                            }
                            case 2: {
                                pushState(13);
                                cursor = 0;
                                break;
                            }
                            case 3: {
                                pushState(6);
                                scrollLine = 0;
                                break;
                            }
                            case 4: {
                                pushState(5);
                                scrollLine = 0;
                                break;
                            }
                            case 5: {
                                running = false;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        if (++cursor > 5) {
                            cursor = 0;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        if (--cursor < 0) {
                            cursor = 5;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                // The soft keys only set flags in registers; the script reads and handles them on
                // its next run.
                clockRunning = true;
                runScript();
                updateAnimations();
                switch (pressedKey) {
                    case -7: {
                        registers[15] = 1;
                        break;
                    }
                    case -6: {
                        registers[29] = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 4:
                switch (pressedKey) {
                    case -6:
                    case -5: {
                        // Item 0 resumes by popping back to the state under the pause; item 4
                        // discards every saved state and rebuilds the menu.
                        switch (cursor) {
                            case 0: {
                                popState();
                                break;
                            }
                            case 1: {
                                pushState(14);
                                cursor = 0;
                                break;
                            }
                            case 2: {
                                pushState(6);
                                scrollLine = 0;
                                break;
                            }
                            case 3: {
                                pushState(5);
                                scrollLine = 0;
                                break;
                            }
                            case 4: {
                                resetStateDepth();
                                initMenu();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        if (++cursor > 4) {
                            cursor = 0;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        if (--cursor < 0) {
                            cursor = 4;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                // These screens use the held key so scrolling repeats every tick while a key stays
                // down.
                switch (heldKey) {
                    case -7: {
                        // Returning selects the item that opened the screen: help is item 3 and
                        // about item 4 on the main menu, one less on the pause menu.
                        if (state == 6) {
                            cursor = 3;
                        } else {
                            cursor = 4;
                        }
                        popState();
                        if (state == 4) {
                            cursor--;
                        }
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        // scrollLine stays within 0..lineCount - pageLines.
                        if (scrollLine < lineCount - pageLines) {
                            scrollLine++;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        if (scrollLine > 0) {
                            scrollLine--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 7:
                // Counts the transition down and then returns to the state that started it; paint
                // draws the stage from registers[1].
                if (registers[1] > 0) {
                    registers[1]--;
                } else {
                    popState();
                }
                updateAnimations();
                break;
            case 8:
                if (registers[1] > 0) {
                    registers[1]--;
                } else {
                    popState();
                }
                updateAnimations();
                break;
            case 9:
                clockRunning = true;
                if (layoutPending) {
                    // lay out the next page of script text into the glyph grid
                    int markerCount;
                    revealCount = 0;
                    pageShown = false;
                    markerCount = 0;
                    // Row -1 marks every marker as unused before the new page adds its own.
                    for (int i = 0; i < markers.length; i++) {
                        markers[i][0] = -1;
                    }
                    for (int i = 0; i < glyphGrid.length; i++) {
                        for (int j = 0; j < glyphGrid[i].length; j++) {
                            glyphGrid[i][j] = ' ';
                        }
                    }
                    // Fills up to 22 cells; command characters that produce no glyph decrement cx
                    // so the same cell is filled by the next character.
                    for (int cy = 0; cy < 2; cy++) {
                        for (int cx = 0; cx < 11; cx++) {
                            if (copyingName) {
                                glyphGrid[cy][cx] = heroName.charAt(nameCharIndex);
                                if (++nameCharIndex >= heroName.length()) {
                                    copyingName = false;
                                }
                            } else {
                                char cmd = charBuffer[registers[3] + registers[4]];
                                registers[4]++;
                                switch (cmd) {
                                    case '#': {
                                        // A digit after '#' picks the pose in registers[7], and
                                        // the figure is rebuilt with it using the settings of
                                        // natives 26 and 27.
                                        registers[7] = charBuffer[registers[3]
                                                + registers[4]] - '0';
                                        registers[4]++;
                                        cx--;
                                        truncateLayers(1);
                                        addCompositeFrame(registers[20], registers[21],
                                                registers[7], registers[24],
                                                registers[22], registers[23],
                                                2);
                                        blinking = false;
                                        break;
                                    }
                                    case '$': {
                                        // Page break: cx 12 and cy 3 push both loop counters past
                                        // their limits.
                                        cx = 12;
                                        cy = 3;
                                        break;
                                    }
                                    case '%': {
                                        // The letter after '%' selects the speaker; a change of
                                        // speaker resets the pose register.
                                        char lastSpeaker = (char) registers[6];
                                        if (charBuffer[registers[3] + registers[4]] >= 'a') {
                                            registers[6] = charBuffer[registers[3] + registers[4]] - 'a';
                                        } else {
                                            registers[6] = charBuffer[registers[3] + registers[4]] - 'A' + 26;
                                        }
                                        if (lastSpeaker != registers[6]) {
                                            registers[7] = -1;
                                        }
                                        registers[4]++;
                                        cx--;
                                        break;
                                    }
                                    case '*': {
                                        // Marks this cell for a colour change; the digit after '*'
                                        // picks light white for 0, red for 1, green for 2, and
                                        // white otherwise.
                                        markers[markerCount][0] = cy;
                                        markers[markerCount][1] = cx;
                                        markers[markerCount][2] = charBuffer[registers[3]
                                                + registers[4]] - '0';
                                        switch (markers[markerCount][2]) {
                                            case 0: {
                                                markers[markerCount][2] = 0xfaf9f8;
                                                break;
                                            }
                                            case 1: {
                                                markers[markerCount][2] = 0xff0000;
                                                break;
                                            }
                                            case 2: {
                                                markers[markerCount][2] = 0xff00;
                                                break;
                                            }
                                            default: {
                                                markers[markerCount][2] = 0xffffff;
                                                break;
                                            }
                                        }
                                        markerCount++;
                                        registers[4]++;
                                        cx--;
                                        break;
                                    }
                                    case '@': {
                                        // Prints the absolute value of registers[32], wrapping to
                                        // the next row at 11 columns; for 1234 starting at column
                                        // 9, "12" ends row 0 and "34" starts row 1, and layout
                                        // continues at column 2.
                                        String targetStr = Integer.toString(Math.abs(registers[32]));
                                        for (int i = 0; i < targetStr.length(); i++) {
                                            if (cx >= 11) {
                                                cy++;
                                                cx = 0;
                                            }
                                            glyphGrid[cy][cx] = targetStr.charAt(i);
                                            cx++;
                                        }
                                        cx--;
                                        break;
                                    }
                                    case '\\': {
                                        // Escape: the next character is placed as it is, even if
                                        // it is a command character.
                                        glyphGrid[cy][cx] = charBuffer[registers[3]
                                                + registers[4]];
                                        registers[4]++;
                                        break;
                                    }
                                    case '\u25ce': {
                                        // Starts copying heroName into the following cells, one
                                        // char per cell. It is checked before any further script
                                        // is read.
                                        cx--;
                                        copyingName = true;
                                        nameCharIndex = 0;
                                        break;
                                    }
                                    default: {
                                        glyphGrid[cy][cx] = cmd;
                                        break;
                                    }
                                }
                            }
                            // Reaching the stored end of the text closes the page.
                            if (registers[4] >= registers[5]) {
                                cx = 12;
                                cy = 3;
                            }
                        }
                    }
                    layoutPending = false;
                } else if (revealCount < 200) {
                    revealCount++;
                }

                // When heldKey is -7, -5 or KEY_NUM5 and holdTicks has passed 6, this tick is
                // treated as a -5 press.
                if ((heldKey == -7 || heldKey == -5 || heldKey == KEY_NUM5)
                        && holdTicks > 6) {
                    // Holding a confirm key therefore repeats confirms every tick, which
                    // fast-forwards through the dialogue.
                    pressedKey = -5;
                }

                switch (pressedKey) {
                    case -7:
                    case -5:
                    case KEY_NUM5: {
                        // While pageShown is false, a confirm only jumps revealCount to 200.
                        // pageShown is cleared at every page layout.
                        if (!pageShown) {
                            revealCount = 200;
                            break;
                        }
                        // At the end of the script the dialog closes and clears registers[6] and
                        // registers[7]. Otherwise layoutPending is set so the next tick lays out the next
                        // page.
                        if (registers[4] >= registers[5] - 1) {
                            registers[7] = -1;
                            registers[6] = -1;
                            popState();
                            pressedKey = 0;
                            break;
                        }
                        layoutPending = true;
                        break;
                    }
                    case -6: {
                        // The left soft key opens the pause menu over the dialogue; resuming
                        // returns to the same page.
                        pushState(4);
                        break;
                    }
                    default:
                        break;
                }
                updateAnimations();
                break;
            case 10:
                clockRunning = true;
                if (!listReady) {
                    // Each entry word of the list is the address of a length-prefixed string, and
                    // registers[10] receives the count from the list's first word.
                    char listAddress = (char) pop();
                    registers[10] = (short) charBuffer[listAddress];
                    for (int i = 0; i < registers[10]; i++) {
                        loadText(charBuffer[listAddress + 1 + i], i);
                    }
                    registers[11] = pop();
                    registers[13] = pop();
                    // Index 3 of timerTicks means no time limit. It is still read here, but the
                    // listTimer is never decremented for it.
                    listTimer = timerTicks[registers[13]];
                    for (int i = 0; i < registers[10]; i++) {
                        entryPages[i] = 0;
                    }
                    listReady = true;
                }
                // On time-out the current cursor is pushed as the answer, exactly as a confirm
                // would.
                if (registers[13] != 3 && --listTimer == 0) {
                    push(cursor);
                    popState();
                }
                // Keys are discarded until the wipe finishes. pressedKey is cleared here because
                // the early return skips the clear at the end.
                if (wipeStep < 10) {
                    wipeStep++;
                    pressedKey = 0;
                    return;
                }
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // Confirm pushes the chosen index and returns to the state that ran the
                        // script.
                        push(cursor);
                        popState();
                        entryPages[cursor] = 0;
                        break;
                    }
                    case -4:
                    case KEY_NUM6: {
                        // Only advance to a page that still has characters. This keeps the
                        // drawChars length in drawChoices non-negative.
                        if (entryLengths[cursor] > (entryPages[cursor] + 1) * 9 * registers[11]) {
                            entryPages[cursor]++;
                        }
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (entryPages[cursor] > 0) {
                            entryPages[cursor]--;
                        }
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        // Moving to another entry resets the page and wraps at both ends.
                        entryPages[cursor] = 0;
                        if (++cursor >= registers[10]) {
                            cursor = 0;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        entryPages[cursor] = 0;
                        if (--cursor < 0) {
                            cursor = registers[10] - 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 11:
                clockRunning = true;
                updateAnimations();
                // elapsed starts at -5, so the first five ticks only animate the slide-in.
                elapsed += 1L;
                if (elapsed < 0L) {
                    return;
                }
                if (slideStep < 3) {
                    slideStep++;
                }
                // Energy drains by 5 every stepTicks[registers[18]] ticks, and only while
                // strictly between 0 and 100. Entries of stepTicks must be non-zero.
                if ((elapsed % stepTicks[registers[18]] == 0L) && (energy > 0) && (energy < 100)) {
                    energy -= 5;
                    if (energy <= 0) {
                        elapsed = 0L;
                        setObjectType(0, 7, 10);
                    }
                }
                // The prompt digits shift along (nextDigit -> promptDigit -> lastDigit) when time runs out,
                // the same as on a correct press. The % 9 keeps the new digit in 0..8 only for a
                // non-negative nextRandomByte, and digitKeys is indexed with it.
                if (++promptTicks > stepTicks[registers[18]]) {
                    lastDigit = promptDigit;
                    promptDigit = nextDigit;
                    nextDigit = nextRandomByte() % 9;
                    promptTicks = 0;
                    slideStep = 0;
                }
                switch (pressedKey) {
                    case -6: {
                        pushState(4);
                        break;
                    }
                    default:
                        break;
                }
                // number keys must match the prompted digit
                if ((pressedKey >= KEY_NUM1) && (pressedKey <= KEY_NUM9) && (energy > 0) && (energy < 100)) {
                    // A correct key adds 5 and shifts the digits along; a wrong key subtracts 5.
                    if (pressedKey == digitKeys[promptDigit]) {
                        energy += 5;
                        if (energy >= 100) {
                            elapsed = 0L;
                        }
                        lastDigit = promptDigit;
                        promptDigit = nextDigit;
                        nextDigit = nextRandomByte() % 9;
                        promptTicks = 0;
                        slideStep = 0;
                    } else {
                        energy -= 5;
                        if (energy <= 0) {
                            elapsed = 0L;
                            setObjectType(0, 7, 10);
                        }
                    }
                }
                // The result is pushed as 0 for a win or 1 for a loss, and slot 0 goes back to a
                // plain still layer after a loss turned it into a wave.
                if ((energy >= 100) && (elapsed > 20L)) {
                    push(0);
                    setObjectType(0, 0, 10);
                    popState();
                    break;
                }
                if ((energy <= 0) && (elapsed > 20L)) {
                    push(1);
                    setObjectType(0, 0, 10);
                    popState();
                }
                break;
            case 12:
                clockRunning = true;
                if (!listReady) {
                    char listAddress = (char) pop();
                    // The preselected entry is taken modulo 13 and becomes the starting cursor.
                    registers[28] = pop() % 13;
                    registers[10] = (short) charBuffer[listAddress];
                    for (int i = 0; i < registers[10]; i++) {
                        loadText(charBuffer[listAddress + 1 + i], i);
                    }
                    listReady = true;
                    cursor = registers[28];
                }
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        push(cursor);
                        popState();
                        break;
                    }
                    case -4:
                    case KEY_NUM6: {
                        // Left and right move by one entry and up and down by two, matching the
                        // two-column layout drawn by drawChoices. All moves clamp rather than
                        // wrap.
                        if (++cursor >= registers[10]) {
                            cursor = registers[10] - 1;
                        }
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        cursor += 2;
                        if (cursor >= registers[10]) {
                            cursor = registers[10] - 1;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        cursor -= 2;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 13:
                switch (pressedKey) {
                    case -7: {
                        // Returning selects the main menu item that opened this screen.
                        popState();
                        cursor = 2;
                        break;
                    }
                    case -6:
                    case -5: {
                        // Opens the system text form with the current name; commandAction brings
                        // the canvas back and shows the report in state 15.
                        nameField.setString(heroName);
                        Display.getDisplay(CMidlet.instance)
                                .setCurrent(nameForm);
                        break;
                    }
                    case -2:
                    case -1: {
                        // The up and down arrows toggle the cursor between 0 and 1.
                        cursor = cursor == 0 ? 1 : 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 14:
                switch (pressedKey) {
                    case -7: {
                        popState();
                        // Returning selects the pause menu item that opened this screen.
                        cursor = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 15:
                // The report is built on the first tick and drawn from the next one.
                if (!reportBuilt) {
                    reportBuilt = true;
                    buildNameReport();
                    break;
                }
                switch (heldKey) {
                    case -2:
                    case KEY_NUM8: {
                        if (scrollLine < lineCount - pageLines) {
                            scrollLine++;
                        }
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        if (scrollLine > 0) {
                            scrollLine--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                switch (pressedKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // startAfterName is set by the 5 key in state 18 before name entry. In that
                        // case confirm starts play instead of returning to state 13.
                        if (startAfterName) {
                            resetScript();
                            state = 3;
                            playTime = 0;
                            startAfterName = false;
                            break;
                        }
                        state = 13;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 17:
                // Scrolls up one pixel per tick until the lineCount rows of 14 pixels have passed
                // above the bottom of the 208-pixel screen.
                if (--endingY < 208 - lineCount * 14) {
                    initMenu();
                }
                break;
            case 18:
                switch (pressedKey) {
                    case -6: {
                        resetScript();
                        state = 3;
                        playTime = 0;
                        break;
                    }
                    case KEY_NUM5: {
                        startAfterName = true;
                        nameField.setString(heroName);
                        Display.getDisplay(CMidlet.instance).setCurrent(nameForm);
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Clearing at the end makes each press act on a single tick.
        pressedKey = 0;
    }


    /**
     * Copies a length-prefixed run of characters from the char buffer into a map row.
     */
    private void loadText(int address, int entry) {
        char len = this.charBuffer[address];
        // A row long enough already is reused, so entryLengths, not the row length, gives the used
        // length.
        if (this.entryTexts[entry] == null || this.entryTexts[entry].length < len) {
            this.entryTexts[entry] = new char[len];
        }
        this.entryLengths[entry] = len;
        for (int i = 0; i < len; ++i) {
            this.entryTexts[entry][i] = this.charBuffer[i + 1 + address];
        }
    }

    /**
     * Add an object.
     */
    private void addObject(int frame, int paletteRow, int type, int x, int y, int param) {
        // Requests beyond 31 slots are ignored.
        if (layerCount < 31) {
            if (state != 1) {
                // Outside state 1 positions are relative to the play area, which starts 25 pixels
                // down, below the HUD bar.
                y += 25;
            }
            layerTypes[layerCount] = type;
            layerTicks[layerCount] = 0;
            layerFrameIds[layerCount] = frame;
            // The pixel array starts all zero, which is transparent; the slot's effect colours it
            // on its first update or over several.
            layerPixels[layerCount] = new int[frameData[frame].length - 2];
            layerPalettes[layerCount] = paletteRow;
            layerX[layerCount] = x;
            layerY[layerCount] = y;
            layerParams[layerCount] = param;
            precolored[layerCount] = false;
            // Dissolve types 1 and 2 need a flag per pixel to track which pixels are already done.
            if (type == 1 || type == 2) {
                blocked[layerCount] = new boolean[layerPixels[layerCount].length];
            }
            // Jitter type 9 wobbles around its starting position.
            if (type == 9) {
                targetX[layerCount] = x;
                targetY[layerCount] = y;
            }
            // Update layer count.
            layerCount++;
            registers[25] = layerCount;
        }
    }

    /**
     * Add an object of type 10 with a target position.
     */
    private void addGlidingObject(int frame, int paletteRow, int x, int y, int toX, int toY, int param) {
        if (layerCount < 31) {
            if (state != 1) {
                y += 25;
                toY += 25;
            }
            // Type 10 glides from x, y to the target over param ticks.
            layerTypes[layerCount] = 10;
            layerTicks[layerCount] = 0;
            layerFrameIds[layerCount] = frame;
            layerPixels[layerCount] = new int[frameData[frame].length - 2];
            layerPalettes[layerCount] = paletteRow;
            layerX[layerCount] = x;
            layerY[layerCount] = y;
            layerParams[layerCount] = param;
            precolored[layerCount] = false;
            targetX[layerCount] = toX;
            targetY[layerCount] = toY;
            // Update layer count.
            layerCount++;
            registers[25] = layerCount;
        }
    }

    /**
     * Add a vector effect.
     */
    private void addVector(int shape, int motion, int color, int x, int y, int width,
                           int height, int toX, int toY, int param) {
        if (layerCount < 31) {
            // Vector slots skip the 25-pixel shift and hold shape parameters in layerPixels
            // instead of pixels.
            layerTypes[layerCount] = 14;
            layerPixels[layerCount] = new int[5];
            layerPixels[layerCount][0] = shape;
            layerPixels[layerCount][1] = motion;
            layerPixels[layerCount][2] = color;
            layerPixels[layerCount][3] = width;
            layerPixels[layerCount][4] = height;
            layerX[layerCount] = x;
            layerY[layerCount] = y;
            targetX[layerCount] = toX;
            targetY[layerCount] = toY;
            precolored[layerCount] = false;
            layerTicks[layerCount] = 0;
            layerParams[layerCount] = param;
            // Update layer count.
            layerCount++;
            registers[25] = layerCount;
        }
    }

    /**
     * Add a scaled sprite.
     */
    private void addScaledSprite(int frame, int paletteRow, int x, int y, int scale, int toX,
                                 int toY, int ticks) {
        if (layerCount < 31) {
            if (state != 1) {
                y += 25;
                toY += 25;
            }
            layerTypes[layerCount] = 13;
            layerTicks[layerCount] = 0;
            layerFrameIds[layerCount] = frame;
            layerPixels[layerCount] = new int[frameData[frame].length - 2];
            // Width and height are stored in the last two bytes of the frame; scale is 8.8 fixed point.
            final int w = frameData[frame][frameData[frame].length - 2] & 255;
            final int h = frameData[frame][frameData[frame].length - 1] & 255;
            // The scaled buffer holds (w * scale >> 8) by (h * scale >> 8) pixels; a 40 by 60
            // frame at scale 128 needs 20 * 30 = 600.
            layerBuffers[layerCount] = new int[(w * scale >> 8) * (h * scale >> 8)];
            layerPalettes[layerCount] = paletteRow;
            layerX[layerCount] = x;
            layerY[layerCount] = y;
            // The scale is kept in layerParams, which paintLayers uses for the drawn size, and the
            // glide length goes to glideTicks.
            layerParams[layerCount] = scale;
            precolored[layerCount] = false;
            glideTicks[layerCount] = ticks;
            targetX[layerCount] = toX;
            targetY[layerCount] = toY;
            // Update layer count.
            layerCount++;
            registers[25] = layerCount;
        }
    }

    /**
     * Add an object with paletted colors, layering up to three frames.
     */
    private void addPalettedObject(int frame, int paletteRow, int frame2, int paletteRow2, int frame3, int paletteRow3, int type,
                                   int x, int y, int param) {
        if (layerCount < 31) {
            if (state != 1) {
                y += 25;
            }
            layerTypes[layerCount] = type;
            layerTicks[layerCount] = 0;
            layerFrameIds[layerCount] = frame;
            // Precoloured slots take their colours from layerBuffers, so the palette is not
            // applied again later.
            precolored[layerCount] = true;
            layerPixels[layerCount] = new int[frameData[frame].length - 2];
            // Frames frame2 and frame3 must be at least as long as frame minus its two size
            // bytes.
            layerBuffers[layerCount] = new int[layerPixels[layerCount].length];
            final int[] pal = palette;
            // The first nonzero pixel among frame, frame2 and frame3 wins; a negative frame2 or
            // frame3 skips that layer, and a pixel that is zero in every layer stays 0.
            for (int i = 0; i < layerBuffers[layerCount].length; ++i) {
                byte color;
                if ((color = this.frameData[frame][i]) != 0) {
                    layerBuffers[layerCount][i] = pal[(paletteRow << 4) + color];
                } else if (frame2 >= 0 && (color = this.frameData[frame2][i]) != 0) {
                    layerBuffers[layerCount][i] = pal[(paletteRow2 << 4) + color];
                } else if (frame3 >= 0 && (color = this.frameData[frame3][i]) != 0) {
                    layerBuffers[layerCount][i] = pal[(paletteRow3 << 4) + color];
                }
            }
            // From here layerPixels and layerBuffers refer to the same array, so a write through
            // either shows in both.
            layerPixels[layerCount] = layerBuffers[layerCount];
            layerX[layerCount] = x;
            layerY[layerCount] = y;
            layerParams[layerCount] = param;
            if (type == 1 || type == 2) {
                blocked[layerCount] = new boolean[layerPixels[layerCount].length];
            }
            if (type == 9) {
                targetX[layerCount] = x;
                targetY[layerCount] = y;
            }
            // Update layer count.
            registers[25] = ++layerCount;
        }
    }

    /**
     * Set type.
     */
    private void setObjectType(int layer, int type, int param) {
        layerTypes[layer] = type;
        // Type 7 starts at tick 0 so the wave buffer is built; every other type starts at 1,
        // skipping first-frame setup because the pixels already hold colours.
        if (type == 7) {
            layerTicks[layer] = 0;
            // Free up the screen buffer.
            screenBuffer = null;
        } else {
            layerTicks[layer] = 1;
        }
        layerParams[layer] = param;
        blinking = false;
    }

    /**
     * Move an object.
     */
    private void moveObject(int layer, int ticks, int dx, int dy) {
        // Turns the slot into a glide towards its position plus dx, dy over ticks steps, starting
        // at tick 1 so the pixels keep their colours.
        layerTypes[layer] = 10;
        layerTicks[layer] = 1;
        layerParams[layer] = ticks;
        targetX[layer] = layerX[layer] + dx;
        targetY[layer] = layerY[layer] + dy;
    }

    /**
     * Resize an object.
     */
    private void resizeObject(int layer, int scale, int x, int y) {
        layerTypes[layer] = 13;
        layerTicks[layer] = 0;
        final int w = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 2] & 255;
        final int h = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 1] & 255;
        layerBuffers[layer] = null;
        // The buffer is sized for the new scale, and tick 0 makes the next update rebuild the
        // scaled image from layerPixels.
        layerBuffers[layer] = new int[(w * scale >> 8) * (h * scale >> 8)];
        layerX[layer] = x;
        layerY[layer] = y;
        layerParams[layer] = scale;
        precolored[layer] = true;
        glideTicks[layer] = 0;
    }

    /**
     * Move an object.
     */
    private void placeObject(int layer, int dx, int dy, int ticks) {
        // For vector slots layerPixels[1] is the motion mode, and mode 1 makes updateAnimations
        // glide the slot towards the target.
        if (layer < layerCount) {
            if (layerPixels[layer] == null) {
                layerPixels[layer] = new int[5];
            }
            layerPixels[layer][1] = 1;
            glideTicks[layer] = ticks;
            targetX[layer] = layerX[layer] + dx;
            targetY[layer] = layerY[layer] + dy;
            layerTicks[layer] = 1;
        }
    }

    /**
     * Add a frame.
     */
    private void addCompositeFrame(int character, int variant, int pose, int type, int x, int y, int param) {
        // Every three values of a pose row describe one part, so a row of six values has two
        // parts.
        int parts = this.animFrames[character][variant][pose].length / 3;
        int delay;
        if (state != 1) {
            // Subtracting this negative delay moves every part down by bodyDrops outside state 1.
            delay = -bodyDrops[character];
        } else {
            delay = 0;
        }
        for (int i = 0; i < parts; ++i) {
            // For set 6 from index 8 on, the second part takes bodyPalettes plus variant as its palette
            // row instead of partPalettes.
            if (character != 6 || i != 1 || pose < 8) {
                // Each part uses frame part index + partFrames[set] placed at the part's offsets;
                // for set 0, variant 0, pose 1 this adds frame 24 at x + 10, y - 41 and frame 28
                // at x + 21, y - 23.
                addObject(animFrames[character][variant][pose][i * 3] + partFrames[character], partPalettes[character], type,
                        x + animFrames[character][variant][pose][i * 3 + 1], y + animFrames[character][variant][pose][i * 3 + 2] - delay, param);
            } else {
                addObject(animFrames[character][variant][pose][3] + partFrames[character], bodyPalettes[character] + variant, type,
                        x + animFrames[character][variant][pose][4], y + animFrames[character][variant][pose][5] - delay, param);
            }
        }
        // The body frame is added after its parts, so paintLayers, which draws slots in order,
        // draws it over them.
        addObject(bodyFrames[character] + variant, bodyPalettes[character] + variant, type, x, y - delay, param);
    }

    /**
     * Add a scaled frame.
     */
    private void addScaledFrame(int character, int variant, int pose, int x, int y, int scale, int toX,
                                int toY, int ticks) {
        // Number of parts in the frame.
        int parts = animFrames[character][variant][pose].length / 3;
        int base;
        if (parts == 1) {
            // The base is the smallest y offset, the top of the highest part.
            base = animFrames[character][variant][pose][2];
        } else {
            base = Math.min(animFrames[character][variant][pose][2], animFrames[character][variant][pose][5]);
        }
        // Scales the base and adds ((scale >> 8) - 1) << (scale >> 8): 0 at scale 256, 4 at scale
        // 512. Subtracting the base later makes y the top of the figure instead of its feet.
        base = (base * scale >> 8) + ((scale >> 8) - 1 << (scale >> 8));
        // Outside state 1 the base shrinks by bodyDrops, so all parts sit that much lower.
        base -= (state != 1) ? bodyDrops[character] : 0;
        for (int i = 0; i < parts; ++i) {
            int offset;
            // Compensate for the fraction lost when scaling the part's y offset.
            if ((offset = (animFrames[character][variant][pose][i * 3 + 2] * scale & 255)) > 0) {
                // When scaling leaves a fraction, the part moves down by scale >> 7 pixels, at
                // least 1; at scale 384, -41 * 384 leaves 128 and the offset is 3.
                if ((scale >> 7) > 1) {
                    offset = (scale >> 7);
                } else {
                    offset = 1;
                }
            }
            if (character != 6 || i != 1 || pose < 8) {
                addScaledSprite(animFrames[character][variant][pose][i * 3] + partFrames[character],
                        partPalettes[character],
                        x + (animFrames[character][variant][pose][i * 3 + 1] * scale >> 8),
                        y + (animFrames[character][variant][pose][i * 3 + 2] * scale >> 8) + offset - base,
                        scale,
                        toX + (animFrames[character][variant][pose][i * 3 + 1] * scale >> 8),
                        toY + (animFrames[character][variant][pose][i * 3 + 2] * scale >> 8) + offset - base,
                        ticks);
            } else {
                addScaledSprite(animFrames[character][variant][pose][3] + partFrames[character],
                        bodyPalettes[character] + variant,
                        x + (animFrames[character][variant][pose][4] * scale >> 8),
                        y + (animFrames[character][variant][pose][5] * scale >> 8) + offset - base,
                        scale,
                        toX + (animFrames[character][variant][pose][4] * scale >> 8),
                        toY + (animFrames[character][variant][pose][5] * scale >> 8) + offset - base,
                        ticks);
            }
        }
        // As in addCompositeFrame, the body is added after its parts so it is drawn over them.
        addScaledSprite(bodyFrames[character] + variant, bodyPalettes[character] + variant, x, y - base, scale, toX, toY - base, ticks);
    }

    /**
     * Add a frame whose parts glide towards a target position.
     */
    private void addGlidingFrame(int character, int variant, int pose, int x, int y, int toX, int toY, int param) {
        // Unlike addScaledFrame, the offsets here are not scaled.
        int count = animFrames[character][variant][pose].length / 3;
        int base;
        if (count == 1) {
            base = animFrames[character][variant][pose][2];
        } else {
            base = Math.min(animFrames[character][variant][pose][2], animFrames[character][variant][pose][5]);
        }
        // Outside state 1 the base shrinks by bodyDrops, which lowers every part and the base frame
        // by that amount.
        base -= (state != 1) ? bodyDrops[character] : 0;
        // Each part glides by the same vector as the body, so the figure moves as one piece.
        for (int i = 0; i < count; ++i) {
            if (character != 6 || i != 1 || pose < 8) {
                addGlidingObject(animFrames[character][variant][pose][i * 3] + partFrames[character],
                        partPalettes[character],
                        x + animFrames[character][variant][pose][i * 3 + 1],
                        y + animFrames[character][variant][pose][i * 3 + 2] - base,
                        toX + animFrames[character][variant][pose][i * 3 + 1],
                        toY + animFrames[character][variant][pose][i * 3 + 2] - base,
                        param);
            } else {
                addGlidingObject(animFrames[character][variant][pose][3] + partFrames[character],
                        bodyPalettes[character] + variant,
                        x + animFrames[character][variant][pose][4],
                        y + animFrames[character][variant][pose][5] - base,
                        toX + animFrames[character][variant][pose][4],
                        toY + animFrames[character][variant][pose][5] - base,
                        param);
            }
        }
        addGlidingObject(bodyFrames[character] + variant, bodyPalettes[character] + variant, x, y - base, toX, toY - base, param);
    }

    /**
     * Remove an object by index.
     *
     * @param layer slot index
     */
    private void removeObject(int layer) {
        // An index outside the live slots is ignored.
        if (layer >= 0 && layer < layerCount) {
            // Decrementing first makes layerCount point at the last live slot, which is moved
            // into the gap, so slot order is not kept.
            registers[25] = --layerCount;
            // Replace the object with the last object.
            layerTypes[layer] = layerTypes[layerCount];
            layerTicks[layer] = layerTicks[layerCount];
            layerFrameIds[layer] = layerFrameIds[layerCount];
            layerPalettes[layer] = layerPalettes[layerCount];
            layerBuffers[layer] = null;
            if (precolored[layerCount] || layerTypes[layerCount] == 13) {
                layerBuffers[layer] = null;
                layerBuffers[layer] = new int[layerBuffers[layerCount].length];
                layerBuffers[layer] = layerBuffers[layerCount];
            }
            layerBuffers[layerCount] = null;
            precolored[layer] = precolored[layerCount];
            layerX[layer] = layerX[layerCount];
            layerY[layer] = layerY[layerCount];
            targetX[layer] = targetX[layerCount];
            targetY[layer] = targetY[layerCount];
            layerParams[layer] = layerParams[layerCount];
            if (layerTypes[layerCount] == 1 || layerTypes[layerCount] == 2) {
                blocked[layer] = new boolean[layerPixels[layerCount].length];
                blocked[layer] = blocked[layerCount];
            }
            layerPixels[layer] = new int[layerPixels[layerCount].length];
            layerPixels[layer] = layerPixels[layerCount];
            layerPixels[layerCount] = null;
            glideTicks[layer] = glideTicks[layerCount];
        }
    }

    /**
     * Recolors the slot's pixels using layerPalettes as the 16-entry palette row; zero pixels keep their
     * current value.
     */
    private void applyPalette(int layer) {
        final int[] pal = palette;
        // Frame indices cover width * height pixels; the two trailing size bytes are excluded.
        for (int i = 0; i < frameData[layerFrameIds[layer]].length - 2; ++i) {
            byte color;
            if ((color = frameData[layerFrameIds[layer]][i]) != 0) {
                layerPixels[layer][i] = pal[(layerPalettes[layer] << 4) + color];
            }
        }
    }

   // Advances every layer's transition effect by one frame.
   private void updateAnimations() {
      if (state != 1) {
         // A random blink is only started outside state 1, with at least 3 layers, and on roughly
         // 10 in 256 frames if the byte is below 256.
         if (layerCount >= 3 && registers[7] == 0 && !blinking && registers[26] == 0 && layerTypes[1] != 13
               && layerTypes[1] != 11 && state != 1 && state != 2 && nextRandomByte() < 10) {
            blinking = true;
            blinkStep = 0;
         }
         if (blinking) {
            // This drops every layer except the base one and re-adds the figure with
            // blinkRows[blinkStep]. blinkStep runs 0..4, then the blink stops.
            truncateLayers(1);
            addCompositeFrame(registers[20], registers[21], blinkRows[blinkStep], registers[24], registers[22],
               registers[23], 2);
            if (++blinkStep == 5) {
               blinking = false;
            }
         }
      }
      if (shakeMode != 0) {
         switch (shakeMode) {
            case 1:
               // The layer offset is picked from -(shakeRange/2) up to shakeRange - 1 - shakeRange/2. For
               // example, shakeRange 6 gives -3..2. shakeRange must not be 0, because of the modulo.
               shakeX = -(shakeRange >> 1) + nextRandomByte() % shakeRange;
               shakeY = -(shakeRange >> 1) + nextRandomByte() % shakeRange;
               if (shakeTicks >= shakeDurations[1]) {
                  shakeMode = 0;
                  shakeY = 0;
                  shakeX = 0;
               }
               break;
            case 2:
               // shakeY moves down 2 per frame for the first half of the mode and back up for the
               // second half, so it returns near 0. Modes 2 and 3 hand over to each other and
               // never end on their own; only mode 1 clears shakeMode.
               if (shakeTicks <= shakeDurations[2] >> 1) {
                  shakeY -= 2;
               } else {
                  shakeY += 2;
               }
               if (shakeTicks >= shakeDurations[2]) {
                  shakeY = 0;
                  shakeX = 0;
                  shakeTicks = 0;
                  shakeMode = 3;
               }
               break;
            case 3:
               if (shakeTicks <= shakeDurations[3] >> 1) {
                  shakeY -= 4;
               } else {
                  shakeY += 4;
               }
               if (shakeTicks > shakeDurations[3]) {
                  shakeY = 0;
                  shakeX = 0;
                  shakeTicks = 0;
                  shakeMode = 2;
               }
               break;
            default:
               break;
         }
         // shakeTicks counts frames in the current mode. Every mode switch above resets it to 0.
         shakeTicks++;
      }
      int[] pal = palette;
      // Runs from the last slot down, so when removeObject moves the last slot into this one, the
      // moved slot has already been updated this frame.
      for (int layer = layerCount - 1; layer >= 0; layer--) {
         switch (layerTypes[layer]) {
            case 0:
               // Type 0 is a still image: it gets its colours once and then stays as it is.
               if (layerTicks[layer] == 0) {
                  if (!precolored[layer]) {
                     applyPalette(layer);
                  }
                  layerTicks[layer]++;
               }
               break;
            case 1:
               // pixels appear at random spots, one per block each frame
               if (layerTicks[layer] < 1 << layerParams[layer]) {
                  int step = 1 << layerParams[layer];
                  // If the random byte is below 256, shifting right by 8 - layerParams gives an
                  // offset below step. For example, layerParams 3 gives blocks of 8 pixels over 8
                  // frames, and 255 >> 5 = 7.
                  int shift = 8 - layerParams[layer];
                  int length = layerPixels[layer].length;
                  blocks:
                  for (int block = 0; block < length; block += step) {
                     int pos;
                     if ((pos = (nextRandomByte() >> shift) + block) < length) {
                        // The probe walks forward and wraps to the block start, so it never leaves
                        // the block. Each frame marks at most one slot per block and frames stop
                        // at step, so a full block always keeps a free slot for this loop to find.
                        // A short last block may fill up, so a probe that reaches the end of the
                        // array skips it for the frame.
                        while (blocked[layer][pos]) {
                           pos++;
                           if (pos == block + step) {
                              pos = block;
                           }
                           if (pos == length) {
                              continue blocks;
                           }
                        }
                        if (precolored[layer]) {
                           layerPixels[layer][pos] = layerBuffers[layer][pos];
                        } else {
                           byte colorIndex;
                           // Colour index 0 leaves the pixel as it is. layerPalettes picks a bank of 16
                           // entries: layerPalettes 2 and index 5 read pal[37].
                           if ((colorIndex = frameData[layerFrameIds[layer]][pos]) != 0) {
                              layerPixels[layer][pos] = pal[(layerPalettes[layer] << 4) + colorIndex];
                           }
                        }
                        blocked[layer][pos] = true;
                     }
                  }
                  layerTicks[layer]++;
               }
               break;
            case 2:
               // pixels vanish at random spots, one per block each frame
               if (layerTicks[layer] == 0) {
                  if (precolored[layer]) {
                     // This assigns the same array, not a copy, so the pixels cleared below are
                     // also cleared in layerBuffers[layer].
                     layerPixels[layer] = layerBuffers[layer];
                  } else {
                     applyPalette(layer);
                  }
               }
               if (layerTicks[layer] < 1 << layerParams[layer]) {
                  int step = 1 << layerParams[layer];
                  int shift = 8 - layerParams[layer];
                  int length = layerPixels[layer].length;
                  blocks:
                  for (int block = 0; block < length; block += step) {
                     int pos;
                     if ((pos = (nextRandomByte() >> shift) + block) < length) {
                        while (blocked[layer][pos]) {
                           pos++;
                           if (pos == block + step) {
                              pos = block;
                           }
                           if (pos == length) {
                              continue blocks;
                           }
                        }
                        layerPixels[layer][pos] = 0;
                        blocked[layer][pos] = true;
                     }
                  }
                  // When all step frames are done every pixel is cleared and the slot is removed.
                  if (++layerTicks[layer] == step) {
                     removeObject(layer);
                  }
               }
               break;
            case 3:
               // image is revealed from top to bottom, slice by slice
               if (layerTicks[layer] < layerParams[layer]) {
                  int width = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 2] & 0xff;
                  int height;
                  int sliceSize;
                  // The last two bytes of the frame hold width and height, unsigned. Slice height
                  // is rounded up: height 100 and layerParams 8 give (100+7)/8 = 13 rows, so width
                  // 40 gives 520 pixels per slice, and frame k starts at 520*k.
                  int start = (sliceSize = ((height = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 1] & 0xff)
                        + layerParams[layer] - 1) / layerParams[layer] * width) * layerTicks[layer];
                  int pos;
                  // Besides its own slice, every third pixel of the next four rows is coloured,
                  // giving a dithered leading edge on non-precoloured slots.
                  for (int offset = 0; offset < sliceSize + (width << 2) && (pos = start + offset) < layerPixels[layer].length;
                        offset++) {
                     if (precolored[layer]) {
                        layerPixels[layer][pos] = layerBuffers[layer][pos];
                     } else {
                        byte colorIndex;
                        if ((colorIndex = frameData[layerFrameIds[layer]][pos]) != 0) {
                           layerPixels[layer][pos] = pal[(layerPalettes[layer] << 4) + colorIndex];
                        }
                        if (offset >= sliceSize) {
                           offset += 2;
                        }
                     }
                  }
                  layerTicks[layer]++;
               }
               break;
            case 4:
               // image is wiped out from bottom to top, slice by slice
               if (layerTicks[layer] == 0) {
                  if (precolored[layer]) {
                     // This shares the array with layerBuffers[layer], as in case 2, so the wipe
                     // clears both.
                     layerPixels[layer] = layerBuffers[layer];
                  } else {
                     applyPalette(layer);
                  }
               }
               if (layerTicks[layer] < layerParams[layer]) {
                  int width = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 2] & 0xff;
                  int height;
                  int sliceSize;
                  int start;
                  int pos;
                  // Type 4 clears from the bottom slice upwards; the loop begins four rows above
                  // the slice and clears two of every four pixels there, and the top slice, whose
                  // start is 0, has no such lead-in.
                  for (int offset = (start = (sliceSize = ((height = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 1] & 0xff)
                           + layerParams[layer] - 1) / layerParams[layer]
                        * width) * (layerParams[layer] - 1 - layerTicks[layer])) == 0 ? 0 : -(width << 2); offset < sliceSize
                        && (pos = start + offset) < layerPixels[layer].length; offset += 2) {
                     if (pos >= 0) {
                        if (offset < 0) {
                           offset += 2;
                        }
                        layerPixels[layer][pos + 1] = 0;
                        layerPixels[layer][pos] = 0;
                     }
                  }
                  if (++layerTicks[layer] == layerParams[layer]) {
                     removeObject(layer);
                  }
               }
               break;
            case 5:
               // pixels appear in interleaved columns
               if (layerTicks[layer] < 1 << layerParams[layer]) {
                  // Each frame handles the pixels at tick, tick + step, tick + 2 * step and so on,
                  // so with layerParams 2 four frames reveal all pixels.
                  int step = 1 << layerParams[layer];
                  int length = layerPixels[layer].length;
                  int pos;
                  for (int block = 0; block < length && (pos = layerTicks[layer] + block) < length; block += step) {
                     if (precolored[layer]) {
                        layerPixels[layer][pos] = layerBuffers[layer][pos];
                     } else {
                        byte colorIndex;
                        if ((colorIndex = frameData[layerFrameIds[layer]][pos]) != 0) {
                           layerPixels[layer][pos] = pal[(layerPalettes[layer] << 4) + colorIndex];
                        }
                     }
                  }
                  layerTicks[layer]++;
               }
               break;
            case 6:
               // pixels vanish in interleaved columns
               if (layerTicks[layer] == 0) {
                  if (precolored[layer]) {
                     // This shares the array with layerBuffers[layer], as in case 2, so the clears
                     // also hit layerBuffers[layer].
                     layerPixels[layer] = layerBuffers[layer];
                  } else {
                     applyPalette(layer);
                  }
               }
               if (layerTicks[layer] < 1 << layerParams[layer]) {
                  int step = 1 << layerParams[layer];
                  int length = layerPixels[layer].length;
                  int pos;
                  // The same interleaved pattern, clearing pixels instead, and the slot is removed
                  // after the last frame.
                  for (int block = 0; block < length && (pos = layerTicks[layer] + block) < length; block += step) {
                     layerPixels[layer][pos] = 0;
                  }
                  if (++layerTicks[layer] == step) {
                     removeObject(layer);
                  }
               }
               break;
            case 7:
               // wave effect: the layer is rendered once into the off-screen buffer
               if (layerTicks[layer] == 0) {
                  // The wave copies the layer into screenBuffer once; paintLayers then draws the
                  // buffer row by row.
                  int width = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 2] & 0xff;
                  int height = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 1] & 0xff;
                  if (!precolored[layer]) {
                     applyPalette(layer);
                  }
                  if (screenBuffer == null) {
                     screenBuffer = Image.createImage(width, height);
                     bufferGraphics = screenBuffer.getGraphics();
                  }
                  bufferDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                  bufferDirectGraphics.drawPixels(layerPixels[layer], true, 0, width, 0, 0, width, height, manipulations[0], 8888);
               }
               // The tick cycles 0..35 to match the 36 entries of sineTable, and tick 0 of each
               // cycle rebuilds the buffer.
               if (++layerTicks[layer] == 36) {
                  layerTicks[layer] = 0;
               }
               break;
            case 8:
            case 12:
               // The tick rises to layerParams and stops; paintLayers uses it as the block size.
               if (layerTicks[layer] == 0) {
                  if (precolored[layer]) {
                     layerPixels[layer] = layerBuffers[layer];
                  } else {
                     applyPalette(layer);
                  }
               }
               if (layerTicks[layer] < layerParams[layer]) {
                  layerTicks[layer]++;
               }
               break;
            case 9:
               // jitter around the target position
               if (layerTicks[layer] == 0) {
                  if (!precolored[layer]) {
                     applyPalette(layer);
                  }
                  layerTicks[layer]++;
               }
               // The layer is placed at target - layerParams plus a random value mod 2*layerParams.
               // layerParams must not be 0. With layerParams 3 the offset is -3..2 if the byte is
               // non-negative.
               layerX[layer] = targetX[layer] - layerParams[layer] + nextRandomByte() % (layerParams[layer] << 1);
               layerY[layer] = targetY[layer] - layerParams[layer] + nextRandomByte() % (layerParams[layer] << 1);
               break;
            case 10:
               // glide towards the target position
               if (layerTicks[layer] == 0) {
                  applyPalette(layer);
               }
               if (layerTicks[layer] < layerParams[layer]) {
                  // Each tick covers 1 / remaining of the distance left, so the last tick lands on
                  // the target: with 4 ticks from 0 to 100 the x values are 25, 50, 75 and 100.
                  int remaining = layerParams[layer] - layerTicks[layer];
                  layerX[layer] += (targetX[layer] - layerX[layer]) / remaining;
                  layerY[layer] += (targetY[layer] - layerY[layer]) / remaining;
                  layerTicks[layer]++;
               }
               break;
            case 11:
               // silhouette appears in interleaved columns
               if (layerTicks[layer] < 1 << layerParams[layer]) {
                  int step = 1 << layerParams[layer];
                  int length = layerPixels[layer].length;
                  int pos;
                  for (int block = 0; block < length && (pos = layerTicks[layer] + block) < length; block += step) {
                     if (precolored[layer]) {
                        layerPixels[layer][pos] = layerBuffers[layer][pos];
                     } else {
                        byte colorIndex;
                        if ((colorIndex = frameData[layerFrameIds[layer]][pos]) != 0) {
                           layerPixels[layer][pos] = -16777216;
                        }
                     }
                  }
                  layerTicks[layer]++;
               }
               break;
            case 13:
               // scaled copy that glides towards the target position
               if (layerTicks[layer] == 0) {
                  int width = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 2] & 0xff;
                  int height = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 1] & 0xff;
                  if (!precolored[layer]) {
                     applyPalette(layer);
                  }
                  // layerParams is a scale in 1/256 units, as paintLayers uses it: 128 gives half
                  // size and 256 gives full size.
                  scaleFrame(layer, layerParams[layer], width, height);
                  // Outside state 1 the unscaled pixels are dropped, and paintLayers draws only
                  // layerBuffers for this effect.
                  if (state != 1) {
                     layerPixels[layer] = null;
                  }
                  layerTicks[layer]++;
                  break;
               }
               // After the first tick the scaled copy glides like type 10, using glideTicks as its
               // duration.
               if (layerTicks[layer] < glideTicks[layer]) {
                  int remaining = glideTicks[layer] - layerTicks[layer];
                  layerX[layer] += (targetX[layer] - layerX[layer]) / remaining;
                  layerY[layer] += (targetY[layer] - layerY[layer]) / remaining;
                  layerTicks[layer]++;
               }
               break;
            case 14:
               {
                  // For effect 14, layerPixels holds parameters, not pixels: [0] shape, [1] motion,
                  // [2] colour or name index, [3] and [4] size.
                  switch (layerPixels[layer][1]) {
                     case 1:
                        if (layerTicks[layer] < layerParams[layer]) {
                           int remaining = layerParams[layer] - layerTicks[layer];
                           layerX[layer] += (targetX[layer] - layerX[layer]) / remaining;
                           layerY[layer] += (targetY[layer] - layerY[layer]) / remaining;
                           layerTicks[layer]++;
                        }
                        continue;
                     default:
                        continue;
                  }
               }
            default:
               break;
         }
      }
   }

   private void slideLayersOut(int steps) {
      // Slot 0, the background, stays; every other slot glides 110 pixels left.
      for (int layer = 1; layer < layerCount; layer++) {
         moveObject(layer, steps + 1, -110, 0);
      }
      // This keeps registers[22] in step with the slide, so layers added later by showBaseLayer or
      // the blink use the shifted value.
      registers[22] -= 110;
   }

   private void moveAllLayers(int steps, int dx, int dy) {
      // dx includes 30 pixels, the same offset native 26 adds to the stored figure x.
      dx += 30;
      for (int layer = 1; layer < layerCount; layer++) {
         moveObject(layer, steps, dx, dy);
      }
      registers[22] += dx;
      registers[23] += dy;
   }

   /**
    * The first argument becomes the figure's layer type and the second its effect parameter; the
    * figure is redrawn in pose 0 with the stored figure settings.
    */
   private void showBaseLayer(int frame, int effect) {
      truncateLayers(1);
      addCompositeFrame(registers[20], registers[21], 0, frame, registers[22], registers[23], effect);
      blinking = false;
   }

   /**
    * Mode 1 jitters randomly within shakeRange for 20 ticks; modes 2 and 3 bounce vertically and
    * keep alternating.
    */
   private void startShake(int shakeMode, int shakeRange) {
      this.shakeMode = shakeMode;
      this.shakeRange = shakeRange;
      shakeTicks = 0;
      shakeY = 0;
      shakeX = 0;
   }

   // Draws the layers up to count, or all of them when count is -1.
   private void paintLayers(int count) {
      // Layers are clipped to the play area except in states 1 and 2, which use the whole screen.
      graphics.setClip(0, 25, 176, 127);
      if (state == 1 || state == 2) {
         graphics.setClip(0, 0, 176, 208);
      }
      // Slot 0 is skipped when registers[12] is nonzero, so drawStatusBackground's fill shows
      // there; drawMiniGame passes 1 to draw only the background.
      for (int layer = registers[12] == 0 ? 0 : 1; layer < (count == -1 ? layerCount : count); layer++) {
         int width = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 2] & 0xff;
         int height = frameData[layerFrameIds[layer]][frameData[layerFrameIds[layer]].length - 1] & 0xff;
         switch (layerTypes[layer]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
               // Every type drawn here gets the shake offset.
               drawPixelBlock(layerPixels[layer], layerX[layer] + shakeX, layerY[layer] + shakeY, width, height);
               break;
            case 7:
               if (screenBuffer == null) {
                  break;
               }
               // each row is shifted by a sine-like table
               for (int row = 0; row < height; row++) {
                  // Each 1-pixel row is clipped and the whole buffer is drawn shifted by the wave.
                  // For example, layerParams 16 and a table value of 128 give 16*128 >> 8 = 8
                  // pixels. Adding the frame count makes the wave scroll.
                  int waveOffset = layerParams[layer] * sineTable[(layerTicks[layer] + row) % 36] >> 8;
                  graphics.setClip(layerX[layer] + shakeX, layerY[layer] + row + shakeY, width, 1);
                  graphics.drawImage(screenBuffer, layerX[layer] + waveOffset + shakeX, layerY[layer] + shakeY, 0);
               }
               graphics.setClip(0, 0, 176, 208);
               break;
            case 8:
               // pixelate: blocks grow with the frame count
               graphics.setClip(layerX[layer], layerY[layer], width, height);
               if (layerTicks[layer] == 0) {
                  break;
               }
               for (int y = 0; y < height; y += layerTicks[layer]) {
                  for (int x = 0; x < width; x += layerTicks[layer]) {
                     int pixel = y * width + x;
                     if ((layerPixels[layer][pixel] & ~0xffffff) != 0) {
                        graphics.setColor(layerPixels[layer][pixel]);
                        graphics.fillRect(x + layerX[layer] + shakeX, y + layerY[layer] + shakeY, layerTicks[layer],
                           layerTicks[layer]);
                     }
                  }
               }
               graphics.setClip(0, 0, 176, 208);
               break;
            case 12:
               // depixelate: blocks shrink until the image is drawn plainly
               graphics.setClip(layerX[layer], layerY[layer], width, height);
               // On the last tick the image is drawn plainly.
               if (layerTicks[layer] + 1 >= layerParams[layer]) {
                  drawPixelBlock(layerPixels[layer], layerX[layer] + shakeX, layerY[layer] + shakeY, width, height);
                  break;
               }
               if (layerTicks[layer] == 0) {
                  break;
               }
               // The block size is layerParams minus the frame count, so blocks shrink until the
               // plain draw above takes over.
               for (int y = 0; y < height; y += layerParams[layer] - layerTicks[layer]) {
                  for (int x = 0; x < width; x += layerParams[layer] - layerTicks[layer]) {
                     graphics.setColor(layerPixels[layer][y * width + x]);
                     graphics.fillRect(x + layerX[layer] + shakeX, y + layerY[layer] + shakeY,
                        layerParams[layer] - layerTicks[layer], layerParams[layer] - layerTicks[layer]);
                  }
               }
               graphics.setClip(0, 0, 176, 208);
               break;
            case 13:
               // Draws the scaled buffer at the size it was allocated with.
               if (layerTicks[layer] > 0) {
                  drawPixelBlock(layerBuffers[layer], layerX[layer] + shakeX, layerY[layer] + shakeY, width * layerParams[layer] >> 8,
                     height * layerParams[layer] >> 8);
               }
               break;
            case 14:
               // primitive shapes and text
               graphics.setClip(0, 0, 176, 208);
               graphics.setColor(layerPixels[layer][2]);
               switch (layerPixels[layer][0]) {
                  case 0:
                     graphics.fillRect(layerX[layer], layerY[layer], layerPixels[layer][3], layerPixels[layer][4]);
                     continue;
                  case 1:
                     graphics.fillArc(layerX[layer], layerY[layer], layerPixels[layer][3], layerPixels[layer][4], 0, 360);
                     continue;
                  case 2:
                     graphics.setColor(0);
                     // layerPixels[2] was used as the colour above and is used here as the name
                     // index. The text is drawn black at +1,+1 as a shadow, then white on top.
                     graphics.drawString(characterNames[layerPixels[layer][2]], layerX[layer] + 1, layerY[layer] + 1, 0);
                     graphics.setColor(16777215);
                     graphics.drawString(characterNames[layerPixels[layer][2]], layerX[layer], layerY[layer], 0);
                     continue;
                  default:
                     continue;
               }
            default:
               break;
         }
      }
      graphics.setClip(0, 0, 176, 208);
   }

   // Repaints the loading bar step by step up to the given progress.
   private final void advanceLoading(int target) {
      // Each percentage point triggers a full synchronous repaint.
      while (loadProgress < target) {
         loadProgress++;
         needRedraw = true;
         repaint();
         serviceRepaints();
      }
      // Resetting after 100 lets a later load start the bar from 0.
      if (loadProgress == 100) {
         loadProgress = 0;
      }
   }

   /**
    * Unlike initMenu this keeps the layers, the script position and the saved states.
    */
   private void openMainMenu() {
      state = 2;
      registers[35] = 0;
      registers[36] = 0;
   }

   private final void drawLoadingScreen() {
      if (loadImage == null) {
         try {
            loadImage = Image.createImage("/ld");
         } catch (Exception e) {}
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.setColor(5526342);
      graphics.drawRect(13, 101, 149, 5);
      // The bar is 148 pixels at 100 percent, so 45 percent gives 66 pixels; the animated icon
      // follows its right end.
      int barWidth = loadProgress * 148 / 100;
      graphics.setColor(16380875);
      graphics.fillRect(14, 103, barWidth, 2);
      int iconX = 13 + barWidth - 2;
      graphics.setClip(iconX, 88, 6, 13);
      graphics.drawImage(loadImage, iconX - 6 * arrowOffsets[loadProgress & 3], 88, 0);
      needRedraw = false;
      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Draws the screen of the current state on top of the loading screen when one is pending;
    * during initGame the state is still 0 with no splash image, so only the loading screen shows.
    */
   private void paintScreen() {
      if (needRedraw) {
         drawLoadingScreen();
      }
      switch (state) {
         case 0:
            if (splashImage != null) {
               if (splashIndex == 2) {
                  graphics.setColor(0);
               } else {
                  graphics.setColor(16777215);
               }
               graphics.fillRect(0, 0, 176, 208);
               graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 208 - splashImage.getHeight() >> 1, 0);
               return;
            }
            break;
         case 1:
            paintLayers(-1);
            // State 1 shows particles only while registers[36] is set.
            if (registers[36] == 1) {
               drawParticles();
               return;
            }
            break;
         case 2:
            paintLayers(-1);
            drawMainMenu();
            drawParticles();
            drawSoftKeys(0, -1);
            return;
         case 3:
            drawStatusBackground();
            paintLayers(-1);
            drawHud(false);
            drawSoftKeys(2, 3);
            return;
         case 4:
            drawPauseMenu();
            drawSoftKeys(0, -1);
            return;
         case 5:
            showAbout();
            drawSoftKeys(-1, 1);
            return;
         case 6:
            showHelp();
            drawSoftKeys(-1, 1);
            return;
         case 7:
            drawStatusBackground();
            paintLayers(-1);
            drawTransition(registers[1], registers[19]);
            return;
         case 8:
            drawStatusBackground();
            paintLayers(-1);
            drawTransition(transitionSteps[registers[19]] - registers[1], registers[19]);
            return;
         case 9:
            // On the tick a confirm asks for the next page, painting is skipped; the layout runs
            // on the next update.
            if (layoutPending) {
               return;
            }
            drawStatusBackground();
            paintLayers(-1);
            drawHud(false);
            graphics.setColor(5526603);
            drawAlignedText(speakerNames[registers[6]], 34, 140, 1);
            graphics.setColor(16447992);
            drawAlignedText(speakerNames[registers[6]], 33, 139, 1);
            if (pageShown) {
               drawContinueMark();
            }
            drawSoftKeys(2, 5);
            graphics.setColor(16447992);
            // typewriter output: characters appear one by one, two spaces in a row end the text
            for (int line = 0; line < 2; line++) {
               for (int column = 0; column < this.glyphGrid[line].length; column++) {
                  // Each cell restores the colour from before its shadow, so a marker's colour
                  // also applies to the cells after it until the next marker.
                  int color = graphics.getColor();
                  graphics.setColor(5526603);
                  graphics.drawChar(this.glyphGrid[line][column], 19 + column * 12 + 1, 157 + line * 14 + 1, 0);
                  graphics.setColor(color);
                  for (int marker = 0; marker < markers.length; marker++) {
                     if (line == markers[marker][0] && column == markers[marker][1]) {
                        graphics.setColor(markers[marker][2]);
                     }
                  }
                  graphics.drawChar(this.glyphGrid[line][column], 19 + column * 12, 157 + line * 14, 0);
                  // Stops after revealCount cells, which produces the typewriter effect.
                  if (line * 11 + column + 1 >= revealCount) {
                     return;
                  }
                  // Two spaces in a row mark the end of the page text, and the rest of the grid is
                  // not drawn.
                  if (this.glyphGrid[line][column] == ' ') {
                     if (afterSpace) {
                        pageShown = true;
                        afterSpace = false;
                        return;
                     }
                     afterSpace = true;
                  } else {
                     afterSpace = false;
                  }
               }
            }
            // All 22 cells were shown.
            pageShown = true;
            return;
         case 10:
            drawHud(false);
            if (listReady) {
               drawChoices(false);
            }
            drawSoftKeys(0, -1);
            return;
         case 11:
            drawMiniGame();
            drawSoftKeys(2, -1);
            return;
         case 12:
            drawHud(false);
            if (listReady) {
               drawChoices(true);
            }
            drawSoftKeys(0, -1);
            return;
         case 13:
            drawHeroName(true);
            drawSoftKeys(4, 1);
            return;
         case 14:
            drawHeroName(false);
            drawSoftKeys(-1, 1);
            return;
         case 15:
            {
               drawBackdrop();
               graphics.setColor(5526603);
               // The report is drawn twice: a shadow one pixel right and down, then the text.
               drawWrappedText(reportText, scrollLine, 21, 31, 136, 150, true);
               graphics.setColor(16447992);
               lineCount = drawWrappedText(reportText, scrollLine, 20, 30, 136, 150, true);
               drawScrollBar();
               drawSoftKeys(0, -1);
               return;
            }
         case 17:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            // endingY moves the whole text up; the 1000-pixel height lets all lines count so state
            // 17 knows when the text has scrolled off.
            lineCount = drawWrappedText(endingTexts[endingIndex], 0, 13, endingY, 150, 1000, true);
            break;
         case 18:
            drawBackdrop();
            graphics.setColor(16447992);
            // The text shown is built from the current name and drawn with the same scrolling as
            // the help screen.
            lineCount = drawWrappedText(new StringBuffer("\u76ee\u524d\u4f7f\u7528\u7684\u540d\u5b57\uff1a\n\n").append(heroName)
                  .append("\n\n\u6309\u6570\u5b57\u952e5\u66f4\u6539\u540d\u5b57\uff0c\u6309\u201c\u7ee7\u7eed\u201d\u8fdb\u5165\u6e38\u620f\u3002")
                  .toString(), scrollLine, 13, 30, 150, 155, true);
            drawScrollBar();
            drawSoftKeys(5, -1);
            return;
         default:
            break;
      }
   }

   // Randomly adds one more particle, up to 15.
   private void spawnParticle() {
      // Spawns on about half the ticks.
      if (nextRandomByte() < 128) {
         return;
      }
      if (particleCount < 15) {
         // A start x beyond the screen width makes the particle enter from the right edge at y
         // 0..127; otherwise it starts 10 pixels above the top.
         particleX[particleCount] = nextRandomByte();
         if (particleX[particleCount] > 176) {
            particleY[particleCount] = nextRandomByte() >> 1;
         } else {
            particleY[particleCount] = -10;
         }
         // Horizontal speed -8..-5 and vertical speed 6..13; type 3 has a 32 in 256 chance,
         // otherwise the type is a random 0..3.
         particleVX[particleCount] = -8 + (nextRandomByte() >> 6);
         particleVY[particleCount] = 6 + (nextRandomByte() >> 5);
         if (nextRandomByte() < 32) {
            particleType[particleCount] = 3;
         } else {
            particleType[particleCount] = nextRandomByte() >> 6;
         }
         particleFrames[particleCount] = 0;
         particleCount++;
      }
   }

    /**
     * Walks backwards so a removed particle can be replaced by the last one without skipping it;
     * below y 100 the fall slows by one per tick down to 4.
     */
    private void updateParticles() {
        for (int i = particleCount - 1; i >= 0; i--) {
            // fall & horizontal bound
            particleX[i] += particleVX[i];
            particleY[i] += particleVY[i];
            if (particleY[i] > 208 || particleX[i] < -10) { // off screen
                particleCount--;
                particleX[i] = particleX[particleCount];
                particleY[i] = particleY[particleCount];
                particleVX[i] = particleVX[particleCount];
                particleVY[i] = particleVY[particleCount];
                particleType[i] = particleType[particleCount];
            }
            else if (particleY[i] > 100 && particleVY[i] > 4) {
                particleVY[i]--;
            }
            // advance frame
            if (++particleFrames[i] >= particleFrameCounts[particleType[i]]) {
                particleFrames[i] = 0;
            }
        }
    }

    /**
     * Each frame is clipped from a horizontal strip, as in drawFrameSprite.
     */
    private void drawParticles() {
        // each particle image is a horizontal strip of square frames
        for (int i = 0; i < particleCount; i++) {
            graphics.setClip(particleX[i], particleY[i], particleSizes[particleType[i]],
                    particleSizes[particleType[i]]);
            graphics.drawImage(particleImages[particleType[i]],
                    particleX[i] - particleFrames[i] * particleSizes[particleType[i]], particleY[i],
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Alternates between the full mark and a version clipped 1 pixel inside, with the arrow 2
     * pixels higher, so it appears to pulse.
     */
    private void drawContinueMark() {
        if ((tickCount & 1) == 0) {
            graphics.drawImage(uiImages[10], 155, 180, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiImages[9], 155, 180 - uiImages[9].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.setClip(156, 181, uiImages[10].getWidth() - 2, uiImages[10].getHeight() - 2);
            graphics.drawImage(uiImages[10], 155, 180, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(uiImages[9], 155, 180 - uiImages[9].getHeight() - 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws three filled circles shrinking by 1 pixel each; the inner highlight shifts towards the
     * lower right and shrinks further as index grows.
     */
    private void drawDot(int x, int y, int index) {
        // four entries per dot: radius and three colors
        int i = index << 2;
        graphics.setColor(dotStyles[i + 1]);
        graphics.fillArc(x - dotStyles[i], y - dotStyles[i], dotStyles[i] << 1,
                dotStyles[i] << 1, 0, 360);
        graphics.setColor(dotStyles[i + 2]);
        graphics.fillArc(x - dotStyles[i] + 1, y - dotStyles[i] + 1,
                (dotStyles[i] << 1) - 2, (dotStyles[i] << 1) - 2, 0, 360);
        graphics.setColor(dotStyles[i + 3]);
        graphics.fillArc(x - dotStyles[i] + 2 + (index >> 1), y - dotStyles[i] + 2 + (index >> 1),
                (dotStyles[i] << 1) - 4 - (index >> 1 << 1),
                (dotStyles[i] << 1) - 4 - (index >> 1 << 1), 0, 360);
    }

    /**
     * Draws the win screen, the loss screen or the running game, then the HUD without its clock,
     * the blinking prompt and the energy bar.
     */
    private void drawMiniGame() {
        graphics.setClip(0, 25, 176, 127);
        if (energy >= 100) {
            graphics.setColor(winColors[0]);
            graphics.fillRect(0, 25, 176, 127);
            // Rays every 5 degrees, each drawn on about half the frames, so the rays flicker.
            for (int i = 0; i < 180; i += 5) {
                if (nextRandomByte() < 128) {
                    graphics.setColor(winColors[1]);
                    graphics.fillArc(-88, -24, 352, 352, i, 6);
                }
            }
            graphics.drawImage(spriteImages[0], 40, 38, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(spriteImages[2], 52, 69, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // Only slot 0, the background, is drawn behind the mini game.
            paintLayers(1);
            if (energy <= 0) {
                graphics.drawImage(spriteImages[1], 40, 38, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteImages[3], 52, 69, Graphics.TOP | Graphics.LEFT);
            }
            else if (elapsed >= 0) {
                int x, y;
                // Both figures shake by up to 7 pixels and move with energy: at 70 both sit 20
                // pixels right of their centre.
                graphics.drawImage(spriteImages[0], 0 + (nextRandomByte() >> 5) + (energy - 50), 35,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteImages[1],
                        97 + (nextRandomByte() >> 5) + (energy - 50), 38, Graphics.TOP | Graphics.LEFT);
                // With slideStep 0 the three dots sit at x 112, 64 and 88. With slideStep
                // 3 they sit at 64, 88 and 112.
                x = slideStep == 3 ? 64 : slideStep == 0 ? 112 : 112 - (slideStep << 4);
                drawDot(x, 46, 0);
                drawFrameSprite(0, nextDigit + 1, x - (digitWidths[0] >> 1),
                        46 - (digitHeights[0] >> 1));
                x = slideStep == 3 ? 88 : slideStep == 0 ? 64 : 64 + (slideStep << 3);
                drawDot(x, 46, slideStep);
                y = slideStep > 1 ? 1 : 0;
                drawFrameSprite(y, promptDigit + 1, x - (digitWidths[y] >> 1),
                        46 - (digitHeights[y] >> 1));
                if (slideStep == 3) {
                    graphics.drawImage(spriteImages[7 + ((int) tickCount & 0x1)],
                            x - dotStyles[12] - 5, 46 - dotStyles[12] - 6,
                            Graphics.TOP | Graphics.LEFT);
                }
                x = slideStep == 3 ? 112 : slideStep == 0 ? 88 : 88 + (slideStep << 3);
                drawDot(x, 46, 3 - slideStep);
                y = slideStep <= 1 ? 1 : 0;
                drawFrameSprite(y, lastDigit + 1, x - (digitWidths[y] >> 1),
                        46 - (digitHeights[y] >> 1));
            }
            else {
                // During the slide-in elapsed runs from -5 to -1, so the figures start 100 pixels
                // outside and close in by 20 pixels per tick.
                graphics.drawImage(spriteImages[0], 0 + (energy - 50) + 20 * (int) elapsed, 35,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteImages[1], 97 + (energy - 50) - 20 * (int) elapsed, 38,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        drawHud(true);
        // blinking key prompt
        if (energy > 0 && energy < 100 && (tickCount & 0x1) == 0) {
            graphics.setColor(0xff0000);
            drawAlignedText("按数字键" + (promptDigit + 1), 88, 196,
                    Graphics.HCENTER);
        }
        // energy bar
        graphics.setColor(0x000000);
        graphics.drawRoundRect(8, 164, 159, 11, 12, 12);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(9, 165, 157, 9, 12, 12);
        graphics.setColor(0x000000);
        graphics.drawRoundRect(10, 166, 155, 7, 12, 12);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(barColors[i + 3]);
            graphics.fillRoundRect(11, 167 + i, 154, 6 - (i << 1), 12, 12);
        }
        // Filled width is 154 * energy / 100, so 50 fills 77 pixels.
        int fillWidth = (154 << 8) * energy / 100 >> 8;
        for (int i = 0; i < 3; i++) {
            graphics.setColor(barColors[i]);
            graphics.fillRoundRect(11, 167 + i, fillWidth, 6 - (i << 1), 12, 12);
        }
        graphics.drawImage(spriteImages[6], 11 + fillWidth - 23 + (nextRandomByte() >> 5),
                145 + (nextRandomByte() >> 5),
                Graphics.TOP | Graphics.LEFT);
    }

    // nearest-neighbour scaling; scalePercent is in 1/256 units
    private void scaleFrame(int layer, int scale, int srcWidth, int srcHeight) {
        int destWidth = srcWidth * scale >> 8;
        int destHeight = srcHeight * scale >> 8;
        int offset = 0;
        int xStep = (srcWidth << 16) / destWidth;
        int yStep = (srcHeight << 16) / destHeight;
        int[] src = layerPixels[layer];
        int[] dst = layerBuffers[layer];
        for (int y = 0; y < destHeight; y++) {
            for (int x = 0; x < destWidth; x++) {
                dst[offset++] = src[((y * yStep) >> 16) * srcWidth + ((x * xStep) >> 16)];
            }
        }
    }

    /**
     * Resets to the menu screen: clears every slot, adds the menu's still images and one
     * dissolving image, and resets the script so play later starts at pc 0.
     */
    private void initMenu() {
        state = 2;
        cursor = 0;
        truncateLayers(0);
        addObject(0x68, 0x29, 0, 0, -25, 1);
        addObject(0x66, 0x29, 0, 0, 48, 1);
        addObject(0x4e, 0x23, 0, 0, 0x38, 1);
        addObject(0x69, 0x23, 0, 0x8a, 0x23, 1);
        addObject(0x6a, 0x54, 1, 0, -16, 3);
        resetScript();
    }

    // little-endian 16-bit value
    private static short readShort(InputStream s) throws IOException {
        return (short) ((s.read() & 0xff) | ((s.read() << 8) & 0xff00));
    }

    /**
     * Returns the interpreter to the start of the script with an empty stack and frame 0.
     */
    private void resetScript() {
        pc = 0;
        stackTop = 0;
        returnValue = 0;
        frameBase = 0;
        frameIndex = 0;
        // frameIndex is 0 here, so this clears frames[4].
        frames[frameIndex + 4] = 0;
    }

    /**
     * The resource holds a 16-bit length and that many code bytes, then a 16-bit count and that
     * many 16-bit words.
     */
    private void loadResources() {
        try {
            InputStream f = this.getClass().getResourceAsStream("/s");
            int len;
            // Lengths are masked to unsigned, so sizes up to 65535 work.
            if ((len = (readShort(f) & 0xffff)) > 0) {
                byteBuffer = new byte[len];
                for (int i = 0; i < len; i++) {
                    byteBuffer[i] = (byte) f.read();
                }
            }
            if ((len = (readShort(f) & 0xffff)) > 0) {
                charBuffer = new char[len];
                for (int i = 0; i < len; i++) {
                    charBuffer[i] = (char) readShort(f);
                }
            }
            f.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the name, registers 1 to 67, play time and the word memory ranges listed at table,
     * then pushes 1; on any failure, including a missing store, it pushes 0.
     */
    private final boolean loadGame(int table) {
        RecordStore store = null;
        try {
            // Opened without create, so a game that was never saved fails here and pushes 0.
            store = RecordStore.openRecordStore("SexyCity", false);
            byte[] b = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            heroName = dis.readUTF();
            soundOn = dis.readBoolean();
            // This int is the saved registers[0]. It is read and dropped so the later fields line
            // up with what saveGame wrote, and registers[0] keeps its current value.
            dis.readInt();
            for (int i = 1; i < registers.length; i++) { // registers[0] is not restored
                registers[i] = dis.readInt();
            }
            playTime = dis.readInt();
            // table is the address of a range table in charBuffer: a count, then start and length pairs. It
            // must be the same table saveGame was given, or the shorts go back into the wrong
            // places.
            char ranges = charBuffer[table++];
            for (int i = 0; i < ranges; i++) { // restore ranges: start address and length
                int startAddr = charBuffer[table] & 0xffff;
                char length = charBuffer[table + 1];
                for (int j = 0; j < length; j++)
                {
                    charBuffer[startAddr + j] = (char) dis.readShort();
                }
                table += 2;
            }
            dis.close();
            bais.close();
            store.closeRecordStore();
            push(1);
            return true;
        }
        catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
            push(0);
            return false;
        }
    }

    /**
     * Reads four length-prefixed images in the same format as the other image resources.
     */
    private void loadParticleImages() {
        particleImages = new Image[4];
        try {
            InputStream f = this.getClass().getResourceAsStream("/fl");
            byte[] b = null;
            short len;
            for (int i = 0; i < 4; i++) {
                len = readShort(f);
                if (b == null || b.length < len) // resize
                {
                    b = new byte[len];
                }
                new DataInputStream(f).readFully(b, 0, len);
                particleImages[i] = Image.createImage(b, 0, len);
            }
            f.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads only the name and sound flag from the start of the save record; any failure keeps the
     * defaults.
     */
    private final boolean loadHeroName() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SexyCity", false);
            byte[] b = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            heroName = dis.readUTF();
            soundOn = dis.readBoolean();
            dis.close();
            bais.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
            return false;
        }
    }

    /**
     * Writes name, sound flag, all 68 registers, play time and the chosen word memory ranges into
     * record 1, creating the store and the record when it does not exist yet.
     */
    private final void saveGame(int table) {
        RecordStore store = null;
        try {
            boolean created = false;
            try // try open existing
            {
                store = RecordStore.openRecordStore("SexyCity", false);
            }
            catch (RecordStoreNotFoundException e) {
                store = RecordStore.openRecordStore("SexyCity", true);
                created = true;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            dos = new DataOutputStream(baos);
            dos.writeUTF(heroName);
            dos.writeBoolean(soundOn);
            for (int i = 0; i < registers.length; i++)
            {
                dos.writeInt(registers[i]);
            }
            dos.writeInt(playTime);
            // Each listed range of charBuffer is written as raw shorts after the play time.
            // loadGame walks the same table in the same order to restore them.
            char ranges = charBuffer[table++];
            for (int i = 0; i < ranges; i++) { // save ranges: start address and length
                char startAddr = charBuffer[table];
                char length = charBuffer[table + 1];
                for (int j = 0; j < length; j++)
                {
                    dos.writeShort(charBuffer[startAddr + j]);
                }
                table += 2;
            }
            if (created) {
                // A new store's first record gets id 1, the id that the load methods read.
                store.addRecord(baos.toByteArray(), 0, baos.size());
            }
            else {
                store.setRecord(1, baos.toByteArray(), 0, baos.size());
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Runs on the event thread; updateState reads these fields on the next tick.
     */
    public final void keyPressed(int keyCode) {
        // While a key is held, heldKey and pressedKey hold its code and holdTicks is 0.
        // After release, only pressedKey keeps the last code, and holdTicks is -1.
        heldKey = keyCode;
        pressedKey = heldKey;
        holdTicks = 0;
    }

    /**
     * Clears the held key; pressedKey keeps the last press until the next tick handles it.
     */
    public final void keyReleased(int keyCode) {
        heldKey = 0;
        holdTicks = -1;
    }

    /**
     * Turns the name's character sum into a list of ids with percentages summing to 100.00%, runs
     * the script once to fetch a text for the id with the largest share, and builds reportText
     * from both.
     */
    private void buildNameReport() {
        int nameHash = 0;
        // wholeSum totals the whole parts and hundredthsSum totals the hundredths. The report is
        // complete at 99 whole plus 100 hundredths, which prints as 100.00%.
        int wholeSum = 0;
        int hundredthsSum = 0;
        boolean[] usedMask = new boolean[22];
        for (int i = 0; i < heroName.length(); i++) {
            nameHash += heroName.charAt(i);
        }
        int speakerIndex = -1;
        // A name equal to speakers 1..7 maps to a fixed id 0..6.
        for (int i = 1; i < 8; i++) {
            if (heroName.compareTo(speakerNames[i]) == 0) {
                speakerIndex = i - 1;
                break;
            }
        }
        int index, whole, hundredths;
        if (speakerIndex >= 0) {
            index = speakerIndex;
            usedMask[index] = true;
            // A speaker name picks a fixed main id from 0 to 6 and, after the increment, a whole part
            // from 50 to 54.
            whole = 49 + ((nameHash & 0xf) * ((nameHash >> 1) & 0xf) + (nameHash & 0xf)) % 5;
            // For nameHash 42 this gives (8 + 1) * (2 + 1) = 27 hundredths; the same hash as an
            // ordinary name gives whole (10 * 5 + 10) % 60 + 1 = 1.
            hundredths = (((nameHash & 0xc) + 1) * ((nameHash & 0x3) + 1));
            whole++;
            wholeSum += whole;
            hundredthsSum += hundredths;
        }
        else {
            index = nameHash & 0xff;
            index %= 22;
            usedMask[index] = true;
            whole = ((nameHash & 0xf) * ((nameHash >> 1) & 0xf) + (nameHash & 0xf)) % 60;
            hundredths = (((nameHash & 0xc) + 1) * ((nameHash & 0x3) + 1));
            whole++;
            wholeSum += whole;
            hundredthsSum += hundredths;
        }
        reportParts[0] = index; // id
        reportParts[1] = whole; // whole part
        reportParts[2] = hundredths; // hundredths
        int idx = 3;
        for (int i = 1; i < 6; i++) { // 5 times
            if (wholeSum < 99) {
                index = ((nameHash >> i) & 0xff);
                index %= 22;
                // On a collision the next higher id is tried until an unused one is found, wrapping
                // from 21 back to 0.
                while (usedMask[index]) {
                    index = (index + 1) % 22;
                }
                usedMask[index] = true;
                whole = ((nameHash >> i) & 0xf) * ((nameHash >> (1 + i)) & 0xf) + 1
                        + ((nameHash >> i) & 0xf);
                whole %= 60;
                hundredths = (((nameHash >> i) & 0xc) + 1) * (((nameHash >> i) & 0x3) + 1);
                // A share that would pass 99 whole percent takes the rest instead, and the rest of
                // the hundredths with it.
                if (whole + wholeSum > 99) { // normalize
                    whole = 99 - wholeSum;
                    hundredths = 100 - hundredthsSum;
                    if (hundredths == 100) {
                        whole++;
                        hundredths = 0;
                        hundredthsSum = 100;
                    }
                }
                if (hundredthsSum + hundredths > 100) {
                    hundredths = 100 - hundredthsSum;
                }
                wholeSum += whole;
                hundredthsSum += hundredths;
                reportParts[idx] = index; // id
                idx++;
                reportParts[idx] = whole; // whole part
                idx++;
                reportParts[idx] = hundredths; // hundredths
                idx++;
            }
        }
        // fill the remainder up to 100%
        int offset = 0;
        // Any remainder goes to unused ids picked from the remaining percentage, stepping forward
        // on a collision.
        while (wholeSum < 99 || hundredthsSum < 100) {
            index = (100 - wholeSum) % 22 + offset;
            if (index > 21) {
                index -= 22;
            }
            if (!usedMask[index]) {
                usedMask[index] = true;
                whole = 99 - wholeSum;
                wholeSum += whole;
                hundredths = 100 - hundredthsSum;
                hundredthsSum += hundredths;
                if (hundredths == 100) {
                    whole++;
                    hundredths = 0;
                }
                reportParts[idx] = index;
                idx++;
                reportParts[idx] = whole;
                idx++;
                reportParts[idx] = hundredths;
                idx++;
            }
            else {
                offset++;
            }
        }
        reportParts[idx] = -1; // end marker
        int max = 0;
        // Finds the triple with the largest whole part.
        for (int i = 1; i < (idx / 3); i++) {
            if (reportParts[i * 3 + 1] > reportParts[max * 3 + 1]) {
                max = i;
            }
        }
        // The winning id plus one is handed to the script, which runs synchronously from pc 0 and
        // sets registers[34] to the address of its text.
        registers[33] = (reportParts[max * 3] + 1);
        resetScript();
        runScript();
        resetScript();
        // The text at that address is a length word followed by characters, and the first 7 are
        // skipped.
        char[] name = new char[(short) charBuffer[registers[34]] - 7];
        idx = registers[34] + 7;
        int idx2 = 0;
        while (idx2 < name.length) {
            name[idx2] = charBuffer[idx];
            idx2++;
            idx++;
        }
        reportText = heroName + "的成分：\n";
        for (int i = 0; i < (reportParts.length >> 1); i++) {
            if (reportParts[i * 3] == -1) {
                break;
            }
            // Hundredths below 10 get a leading zero, so 5 prints as ".05".
            reportText += cardNames[reportParts[i * 3]] + ": " + reportParts[i * 3 + 1] + "."
                    + (reportParts[i * 3 + 2] < 10 ? "0" : "") + reportParts[i * 3 + 2] + "%\n";
        }
        reportText += "\n" + new String(name);
    }

    public final void commandAction(Command com, Displayable dis) {
        // Runs when the form's command fires, the canvas not being on screen.
        heroName = nameField.getString();
        // An empty name is stored as a single space, so heroName is never empty.
        if (heroName.compareTo("") == 0) {
            heroName = " ";
        }
        // Drops the saved state under the name screen, then shows the report directly; confirming
        // it later sets state 13 or starts play.
        popState();
        state = 15;
        scrollLine = 0;
        reportBuilt = false;
        Display.getDisplay(CMidlet.instance).setCurrent(this);
    }

    /**
     * When the system hides the canvas, the pause menu is pushed over the current state so play
     * resumes where it stopped.
     */
    public final void hideNotify() {
        pushState(4);
        cursor = 0;
    }
}
