import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * FullCanvas takes the whole screen but does not accept commands, so name entry uses a separate
 * Form. That form's OK command comes back to this class through CommandListener.
 */
public final class AnimationCanvas extends FullCanvas implements Runnable, CommandListener {
    private int state = 0;
    /**
     * Blank static final, so the language requires it to be assigned exactly once in a static
     * initializer of this class.
     */
    public static final int[] colorTable;
    private Date startDate;
    private Calendar calendar;
    private final Form nameForm = new Form("输入玩家名");
    /**
     * The third argument caps input at 5 characters, and constraint 0 is TextField.ANY. If
     * defaultName is longer than 5, the TextField constructor throws IllegalArgumentException and
     * the canvas cannot be built.
     */
    private TextField nameField = new TextField("名字", defaultName, 5, 0);
    private Command okCommand = new Command("确定", Command.ITEM, 1);

    private final int[] edgeInsets = {
            0, 0, 0, 20, 0, 19, 4, 0
    };
    /**
     * A four-step cycle. Taking a counter modulo 4 gives 0, 1, 2, 1 and back to 0, a rise and fall
     * of at most 2.
     */
    private final int[] offsetsB = {
            0, 1, 2, 1
    };
    public String title = "游戏描述：\n" +
            "本游戏是以大都市为背景的恋爱养成类游戏。游戏背景贴近现实生活，玩家将扮演一个失去记忆的青年男士，遇到7位身份迥异、性格不同的美女，在和他们的交往中逐渐解开自己的神秘背景。最后是抱得美人归还是郁闷一生，全由玩家来掌握。游戏采用了先进的图形引擎，加上即时的时间系统，定能给你耳目一新的全新游戏体验。\n游戏规则：\n" +
            "活动状态下满5分钟为一个时间段(主菜单状态下不计算)，一个时间段正常情况下玩家有20单位体力，进入主地点消耗2单位体力，进入副地点消耗1单位体力；体力为0或当前时间段结束时晕倒回家，进入下个时间段，体力分别恢复至15单位、18单位；也可以在家中选择休息，直接进入下个时间段，恢复所有体力。\n游戏操作：\n左软键：打开游戏菜单/确定选择；\n右软键：打开地点选择菜单；\n片头动画中按数字键5可跳至菜单；\n导航键上/数字键2：菜单及选项往上；\n导航键下/数字键8：菜单及选项往下；\n导航键左/数字键4：选项往左；\n导航键右/数字键6：选项往右；\n导航键中/数字键5：确认继续；\n对话中长按确认继续键可快速跳过对话。";
    public String subtitle = "版权所有：\n青鸟工作室\n \n示例发行公司代理发行\n发行商网站:http://www.publisher.example\n客服电话:000-00000000\n客服EMAIL:support@publisher.example\n \n策划：张三\n程序设计：李四\n美术设计：王五";
    /**
     * 各结局的文字
     */
    public String[] names = {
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

    public int itemCount = 0;
    public int gameStatus = 0;
    private final String[] mainMenu = {
            "回到游戏", "设置", "帮助", "关于", "退出"
    };

    /**
     * Same 0, 1, 2, 1 cycle as offsetsB; index it modulo 4.
     */
    private final int[] arrowOffsets = {
            0, 1, 2, 1
    };
    private boolean running = true;
    public long startTime = 0;
    private boolean paused = false;
    private int cursor = 0;
    /**
     * Fixed capacities of 107, 11, 12 and 2 slots. Every slot is null until filled, so a lookup
     * before loading gets null.
     */
    private byte[][] frameData = new byte[107][];
    private Image[] uiImages = new Image[11];
    private Image[] spriteImages = new Image[12];
    private Image[] backgroundImages = new Image[2];
    private final int[] gaugeSizes = {109, 174, 125, 111};
    /**
     * Sum of the four sizes: 109 + 174 + 125 + 111 = 519. Instance initializers run in text order
     * and a forward reference will not compile, so gaugeSizes must stay declared above this line.
     * The sum is taken once, so later writes into gaugeSizes do not change it.
     */
    private final int gaugeHeight = gaugeSizes[0] + gaugeSizes[1] + gaugeSizes[2] + gaugeSizes[3];
    /**
     * Four rectangles of x, y, width, height, one per gaugeSizes entry in the same order. With the
     * sizes above they come to 0,25,4,110; 0,25,175,4; 171,25,4,126; and 63,147,112,4. The
     * vertical bar at 171 and the last bar (63 + 112) both end at x 175, where the top bar ends.
     * Changing the fourth size also moves that bar's x, and changing the third moves its y.
     */
    private final int[] gaugeRects = {
            0, 25, 4, gaugeSizes[0] + 1,
            0, 25, gaugeSizes[1] + 1, 4,
            171, 25, 4, gaugeSizes[2] + 1,
            176 - gaugeSizes[3] - 2, 25 + gaugeSizes[2] - 3, gaugeSizes[3] + 1, 4,
    };
    private final int[] colors = {
            10431793, 13452105, 16733537, 16745096
    };
    private int[] deltas = new int[15];
    /**
     * Rows are null until assigned.
     */
    private char[][] mapRows = new char[15][];
    private int[] moveQueue = new int[15];
    private boolean gameOver = false;
    private int dialogIndex = 0;
    private long elapsed = 0;
    /**
     * Three values in falling order: 25, 15, 10.
     */
    private final int[] scoreTable = {25, 15, 10};
    /**
     * Index i holds the key for digit i + 1, and the 0 key is absent. A digit d therefore sits at
     * index d - 1, and only digits 1 to 9 can be found.
     */
    private int[] digitKeys = {
            KEY_NUM1, KEY_NUM2, KEY_NUM3,
            KEY_NUM4, KEY_NUM5, KEY_NUM6,
            KEY_NUM7, KEY_NUM8, KEY_NUM9
    };
    private boolean dirty = false;
    private int cursor2 = 0;
    private boolean soundOn = true;
    private int hoverIndex = 0;
    private int levelIndex = 0;
    private int offsetY = 0;
    private boolean finished = false;
    private int activeCount = 0;
    /**
     * The fourteen arrays from here through eventLinks share one index, so at most 31 entries can
     * be tracked at once. Any field added for the same slots needs length 31 too.
     */
    private int[] eventIds = new int[31];
    private int[] eventFlags = new int[31];
    /**
     * Only the outer level is allocated. Each row stays null until assigned, and the same holds
     * for eventSteps and blocked.
     */
    private int[][] eventData = new int[31][];
    private int[] eventCounters = new int[31];
    private int[] eventX = new int[31];
    private int[] eventY = new int[31];
    private int[] angles = new int[31];
    private int[] eventHeights = new int[31];
    private int[] eventTimers = new int[31];
    private boolean[] eventDone = new boolean[31];
    private int[][] eventSteps = new int[31][];
    private boolean[][] blocked = new boolean[31][];
    private int[] counters = new int[31];
    private int[] eventLinks = new int[31];
    /**
     * Six names; valid indices are 0 to 5.
     */
    private final String[] characterNames = {
            "端木姐妹", "陆芳芳", "黄采梦", "伊莎贝尔", "郭可婷", "宇"
    };
    /**
     * Seven sets, each with four variants. The seven sets line up with the seven entries of
     * locationXs, locationYs, frameBaseId, colOffsets and delays. A frame row holds one or two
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
     * Parallel with locationYs, frameBaseId, colOffsets, delays and the outer level of animFrames.
     * All hold seven entries and must grow or shrink together.
     */
    private final int[] locationXs = {
            24, 24, 33, 41, 49, 57, 64
    };
    private final int[] locationYs = {
            4, 30, 14, 9, 24, 29, 19
    };
    /**
     * The first two entries share base 0, then each entry adds 4, up to 20 for the last.
     */
    private final int[] frameBaseId = {
            0, 0, 4, 8, 12, 16, 20
    };
    private final int[] colOffsets = {
            0, 0, 10, 5, 20, 25, 15
    };
    private final int[] delays = {
            0x37, 0x37, 0x35, 0x3C, 0x32, 0x37, 0x37
    };
    /**
     * Five steps that start and end at 0, so the index must stay below 5.
     */
    private final int[] dialogSteps = {
            0, 1, 2, 1, 0
    };
    private boolean dirty2 = false;
    private final int[] heartBonuses = {
            0, 20, 10, 6
    };
    public char[][] glyphGrid = new char[2][11];
    private int[][] markers = new int[4][3];
    private boolean loaded = true;
    private int frameTimer = 0;
    private boolean musicPlaying = false;
    private boolean blinkToggle = false;
    /**
     * Twenty-six place labels; valid indices are 0 to 25.
     */
    private final String[] dialogs = {"酒店", "大学", "中学", "公园", "大商场", "电影院", "书店", "网吧", "健身房", "夜总会",
            "家", "车站", "施工处", "酒吧", "医院", "体育馆", "星巴克", "黑市", "小吃街", "肯德基", "餐厅", "KTV",
            "迪厅", "可婷家", "青鸟工作室", "天桥"};
    /**
     * Speaker labels, valid indices 0 to 42. Entries 22 and 39 are empty strings, so callers must
     * cope with a zero-length label.
     */
    private final String[] hints = {
            "主角", "诗雯", "雨雯", "采梦", "可婷", "伊莎贝尔", "宇", "芳芳", "陌生女子", "护士", "120", "帅哥",
            "老板", "小主角", "？？", "调酒师", "？？？？", "同学", "店员", "？？？", "众人", "主持", "", "女孩",
            "食客", "流氓", "大汉", "开车人", "女学生", "保安", "小混混", "小偷", "黑衣男", "算命先生", "民工",
            "陌生人", "警察", "武馆招待", "黑市商人", "", "小孩", "南宫望", "青鸟工作室"
    };
    private int particleCount = 0;
    /**
     * These six arrays share one index and a length of 15, the same length as deltas, mapRows and
     * moveQueue.
     */
    private int[] rowLefts = new int[15];
    private int[] rowTops = new int[15];
    private int[] rowWidths = new int[15];
    private int[] rowHeights = new int[15];
    private int[] rowColors = new int[15];
    private int[] rowKinds = new int[15];
    /**
     * Parallel with panelOffsets; both hold four entries.
     */
    private final int[] panelSizes = {8, 8, 16, 8};
    private final int[] panelOffsets = {2, 4, 10, 13};
    /**
     * Four rows of four values: a step value, a 0, then two colour values. Read it in strides of
     * 4.
     */
    private final int[] gradientSteps = {
            8, 0, 5121125, 11513745,
            10, 0, 6436985, 12829605,
            12, 0, 9068705, 15461325,
            14, 0, 10384565, 16777185
    };
    private final int[] highlightColors = {16017772, 16751513, 16769506, 10459903, 13093118, 15067135};
    private final int[] accentColors = {16185382, 16090406};
    // 正弦表：每 10 度一项，256 表示 1
    private final int[] sineTable = {
            0, 44, 88, 128, 165, 196, 222, 241, 252,
            256, 252, 241, 222, 196, 165, 128, 88, 44,
            0, -44, -88, -128, -165, -196, -222, -241, -252,
            -256, -252, -241, -222, -196, -165, -128, -88, -44
    };
    public int stepIndex = 0;
    public int selectedIndex = 0;
    public int resultIndex = 0;
    /**
     * Twenty-two card names; valid indices are 0 to 21.
     */
    private final String[] tarotNames = {"女祭司", "隐者", "魔鬼", "皇后", "魔术师",
            "恋人", "愚者 ", "命运之轮", "星星", "月亮",
            "太阳", "高塔", "世界", "正义", "审判", "节制",
            "教皇", "死神", "战车", "皇帝", "力量", "倒吊人"};
    private int[] cardSlots = new int[24];
    private String pendingText = "";
    private boolean textPending = false;

    public AnimationCanvas() {
        // 软键文字
        String[] choices = {
                "确定", "返回", "菜单", "地图", "修改", "继续"
        };
        // The field must be on the form before the form is shown. The OK command is delivered to
        // commandAction on this same instance.
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);
        // The calendar and startDate are both taken when the canvas is built, so anything measured
        // from startDate counts from construction time.
        calendar = Calendar.getInstance();
        startDate = new Date();
    }

}
