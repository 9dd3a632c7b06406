/*
 * Builds every tile group in memory, then writes the flat-colour images and two binary files, d.x
 * and r.x, into the folder named by the first argument. buildGroups must run before writeTiles.
 * Each part it lays out is folded into the shared rects list by rect, and each sprite is appended
 * to sprites by sprite. groups then holds the resulting sprite ids, and writeTiles writes groups,
 * sprites and rects in that order. writeResources packs the map layouts, the numeric tables and
 * the briefing lists behind one run of offsets. All output goes through DataOutputStream, so every
 * short and int is big-endian.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as its argument: d.x (tile groups, sprites,
 * source rectangles), r.x (level maps, tables, briefing texts) and the images. There is no art:
 * every image is a blank placeholder of one flat colour, and a sprite is one or more rectangles
 * cut from them. The build runs this before the resources are packaged.
 */
public final class GameDataGenerator
{
	// Image i is written as (10 + i).png; every one is a flat colour.
	private static final int WHITE = 0;
	/**
	 * These constants index colours and also serve as the image ids stored in parts. OPEN, FOREST
	 * and WATER must stay consecutive and in terrain-table order, because terrain type t is drawn
	 * with image OPEN + t.
	 */
	private static final int OPEN = 1;
	private static final int FOREST = 2;
	private static final int WATER = 3;
	private static final int PLAYER = 4;
	private static final int ENEMY = 5;
	private static final int MOVE = 6;
	private static final int ATTACK = 7;
	private static final int HEAL = 8;
	private static final int PANEL = 9;
	private static final int BAR = 10;
	private static final int GOLD = 11;

	/**
	 * Values are ARGB, the format writeImage fills with. MOVE, ATTACK and HEAL have an alpha byte
	 * below 0xff, so those images are written partly transparent. The array length sets both how
	 * many numbered images main writes and the image count at the head of r.x.
	 */
	private static final int[] colours =
	{
		0xffffffff, 0xffc8b878, 0xff2e6b2e, 0xff3a5fb0, 0xfff0d040,
		0xffd03030, 0xa040e040, 0x80ff4040, 0x804080ff, 0xff505050, 0xffa8d8a8,
		0xffe0a020
	};

	// Terrain types, one row each: {move cost, defence}. Open ground, forest, and water, which
	// costs more than the 70 move points of a turn.
	private static final short[][] terrain =
	{
		{10, 0}, {20, 20}, {99, 0}
	};

	// The map letter of each terrain type, in table order.
	private static final String terrainChars = ".f~";

	// Unit types: {speed, armour, agility, pistol, SMG, sniper rifle, grenade}. Types 0-6 are the
	// members (0 the leader, 2 the medic, 6 fast in forest), 7-9 the enemy.
	private static final short[][] unitTypes =
	{
		{20, 10, 10, 12, 10, 0, 0},
		{22, 8, 12, 0, 14, 0, 8},
		{18, 6, 10, 10, 0, 0, 0},
		{16, 8, 8, 0, 0, 16, 6},
		{26, 6, 16, 10, 12, 0, 0},
		{14, 14, 6, 0, 10, 0, 14},
		{20, 8, 12, 12, 0, 10, 0},
		{16, 6, 6, 8, 0, 0, 0},
		{18, 8, 8, 0, 10, 0, 0},
		{14, 10, 6, 0, 0, 10, 8}
	};

	// Weapons: {initiative cost, power, spread, range}: pistol, SMG, sniper rifle, grenade.
	private static final short[][] weapons =
	{
		{30, 40, 40, 1}, {40, 50, 50, 2}, {50, 60, 30, 5}, {60, 50, 60, 3}
	};

	// The eight maps: '.' open ground, 'f' forest, '~' water.
	private static final String[][] maps =
	{
		{
			".....f.",
			"..f....",
			".......",
			"..~~~..",
			".......",
			".f.....",
			"......f",
			"......."
		},
		{
			"........",
			"..ff....",
			"......f.",
			"~~~..~~~",
			"........",
			".f......",
			"....f...",
			"..f.....",
			"........",
			"........"
		},
		{
			".........",
			"...f.....",
			".f....ff.",
			"....~....",
			"~~..~..~~",
			"....~....",
			"..f......",
			"......f..",
			".........",
			"........."
		},
		{
			".........",
			"..f...f..",
			".........",
			".~~...~~.",
			"....f....",
			".........",
			".~~...~~.",
			".........",
			"..f...f..",
			".........",
			"........."
		},
		{
			"..........",
			"...ff.....",
			"........f.",
			"~~~...~~~~",
			"..........",
			"....ff....",
			"..........",
			"~~~~...~~~",
			".f........",
			"......f...",
			".........."
		},
		{
			"..........",
			"..f....f..",
			"..........",
			"....~~....",
			".f..~~..f.",
			"..........",
			"~~......~~",
			"..........",
			"...f..f...",
			"..........",
			"..........",
			".........."
		},
		{
			"...........",
			"...f...f...",
			"...........",
			"~~~..~..~~~",
			".....~.....",
			"..f.....f..",
			"...........",
			"....~~~....",
			"...........",
			".f.......f.",
			"...........",
			"..........."
		},
		{
			"............",
			"..f......f..",
			"............",
			"....~~~~....",
			"............",
			".f...ff...f.",
			"............",
			"~~~~....~~~~",
			"............",
			"...f....f...",
			"............",
			"............",
			"............"
		}
	};

	// The units of each level: {col, row, type}, the members first in type order, then the enemy.
	// A type of 10 or more is type * 10 + weapon.
	private static final short[][][] units =
	{
		{
			{1, 6, 0}, {2, 7, 1},
			{4, 1, 7}, {5, 0, 7}
		},
		{
			{1, 8, 0}, {2, 9, 1}, {3, 8, 2},
			{2, 0, 7}, {5, 1, 7}, {6, 0, 8}
		},
		{
			{1, 8, 0}, {2, 9, 1}, {3, 8, 2}, {4, 9, 3},
			{1, 0, 7}, {4, 1, 8}, {7, 0, 8}, {8, 2, 7}
		},
		{
			{2, 9, 0}, {3, 10, 1}, {4, 9, 2}, {5, 10, 3},
			{1, 0, 7}, {4, 0, 8}, {7, 0, 7}, {4, 2, 9}
		},
		{
			{1, 10, 0}, {2, 9, 1}, {3, 10, 2}, {4, 9, 3}, {5, 10, 4},
			{1, 0, 7}, {4, 0, 8}, {7, 0, 8}, {9, 1, 7}, {5, 2, 9}
		},
		{
			{1, 11, 0}, {2, 10, 1}, {3, 11, 2}, {4, 10, 3}, {5, 11, 4}, {6, 10, 5},
			{1, 0, 7}, {3, 1, 8}, {6, 0, 9}, {8, 0, 7}, {9, 2, 8}
		},
		{
			{1, 11, 0}, {2, 10, 1}, {3, 11, 2}, {4, 10, 3}, {5, 11, 4}, {6, 10, 5}, {7, 11, 6},
			{1, 0, 7}, {3, 0, 8}, {5, 1, 9}, {7, 0, 8}, {9, 0, 7}, {10, 2, 93}
		},
		{
			{2, 12, 0}, {3, 11, 1}, {4, 12, 2}, {5, 11, 3}, {6, 12, 4}, {7, 11, 5}, {8, 12, 6},
			{1, 0, 7}, {3, 0, 8}, {5, 1, 9}, {6, 0, 93}, {8, 0, 8}, {10, 0, 7}, {11, 2, 9}
		}
	};

	// The briefings of levels 0-7 and (8) the text after the last chapter; '/' breaks a line.
	private static final String[][] briefings =
	{
		{
			"眼镜蛇：/“猎蜥行动”开始了。一伙恐怖分子占据了边境哨所，扣押了人质。我们先拿下哨所外的岗哨。",
			"作战要点：//绿色区域：移动范围/红色区域：攻击范围/蓝色区域：治疗范围//树林：移动较慢，受到的伤害较少/河流：无法通过//移动越远、攻击越重，等待下一次行动的时间就越长。//队长眼镜蛇倒下，任务即告失败；消灭全部敌人即可过关。//方向键：移动光标/确定键：选择目标/左软键：保存并返回菜单/右软键：查看队员信息",
			"响尾蛇：/明白，队长。我从侧翼掩护你。"
		},
		{
			"眼镜蛇：/岗哨已经拿下。人质被转移到了河对岸的仓库，珊瑚蛇随队提供医疗支援。",
			"珊瑚蛇：/受了伤就到我身边来，我可以为身旁的队员治疗。"
		},
		{
			"眼镜蛇：/仓库周围有重兵把守。银环蛇，用狙击枪压制远处的敌人。",
			"银环蛇：/收到，目标已进入视野。"
		},
		{
			"情报：/敌人在山谷中设下了埋伏，还有一名带着狙击枪的重装兵。小心前进。",
			"黑速蛇：/我的速度最快，让我打头阵。"
		},
		{
			"虎蛇：/前面的工事交给我，一颗手雷能炸到一片。"
		},
		{
			"眼镜蛇：/人质就关在前面的营地里，绝不能让敌人得逞。",
			"海蛇：/我在树林里行动更快，我从树林绕过去。"
		},
		{
			"敌方首领：/你们来得太晚了！",
			"眼镜蛇：/全体队员，进攻！"
		},
		{
			"眼镜蛇：/这是最后一战。敌人的首领就在基地里，消灭他们，救出人质！"
		},
		{
			"眼镜蛇：/人质全部获救，恐怖分子被一网打尽。“猎蜥行动”圆满完成！",
			"感谢你的游玩。"
		}
	};

	// One row per briefing message: the portrait id in tile group 29, or -1 for none.
	private static final short[][][] portraits =
	{
		{{0}, {-1}, {1}},
		{{0}, {2}},
		{{0}, {3}},
		{{-1}, {4}},
		{{5}},
		{{0}, {6}},
		{{7}, {0}},
		{{0}},
		{{0}, {-1}}
	};

	/**
	 * Every rect is cut at (0, 0) of its image, so no part laid out in buildGroups may be wider
	 * than 112 or taller than 48. The widest now is 100 (group 3) and the tallest is 40.
	 */
	private static final int IMAGE_WIDTH = 112;
	private static final int IMAGE_HEIGHT = 48;

	/**
	 * Entries are {image, x, y, w, h}, with x and y always 0. rect adds an entry only for a new
	 * (image, w, h) triple, and the sprite parts store its index.
	 */
	private static Vector<short[]> rects = new Vector<short[]>();
	/**
	 * Each sprite is an array of parts {rect id, dx, dy}, and its index here is the id that frames
	 * and group store. Nothing is deduplicated, so ids count up in the order buildGroups calls
	 * sprite.
	 */
	private static Vector<short[][]> sprites = new Vector<short[][]>();
	/**
	 * Slot i is the group the game draws by id i. A slot is an array of subgroups, and each
	 * subgroup is an array of sprite ids played as frames.
	 */
	private static short[][][] groups = new short[34][][];

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		// writeTiles only serialises what buildGroups put into groups, sprites and rects, so this
		// call must come first.
		buildGroups();

		for (int i = 0; i < colours.length; i++)
		{
			// With 12 colours this writes 10.png through 21.png, all the same size.
			writeImage(new File(dir, (10 + i) + ".png"), IMAGE_WIDTH, IMAGE_HEIGHT, colours[i]);
		}

		// These two images are 120 x 80, larger than the rest, and sit outside the 10 + i
		// numbering.
		writeImage(new File(dir, "1.png"), 120, 80, colours[GOLD]);
		writeImage(new File(dir, "2.png"), 120, 80, colours[FOREST]);
		writeTiles(new File(dir, "d.x"));
		writeResources(new File(dir, "r.x"));
	}

	/**
	 * Lays out every tile group the game draws. A part is {image, dx, dy, w, h}, relative to the
	 * point the game draws the group at.
	 */
	private static void buildGroups()
	{
		// A single 80 x 40 gold block centred on the draw point: dx and dy are minus half the
		// width and height.
		groups[1] = group(sprite(part(GOLD, -40, -20, 80, 40)));

		// Scatter tiles of the title backdrop, on a 9 by 15 px grid.
		groups[2] = new short[10][];
		for (int i = 0; i < 10; i++)
		{
			// Even indices take OPEN and odd ones FOREST, so the ten tiles alternate between two
			// colours.
			groups[2][i] = frames(sprite(part(i % 2 == 0 ? OPEN : FOREST, 0, 0, 7, 13)));
		}

		// Subgroup 0 has no frames. Subgroups 1 and 2 are the same centred 100 x 20 bar, in GOLD
		// and in BAR.
		groups[3] = new short[][]
		{
			{}, frames(sprite(part(GOLD, -50, -10, 100, 20))),
			frames(sprite(part(BAR, -50, -10, 100, 20)))
		};
		groups[4] = group(sprite(part(BAR, 0, 0, 16, 16)),
			sprite(part(PANEL, 0, 16, 16, 3)), sprite(part(GOLD, -2, -2, 5, 5)));
		// Each sprite is an L-shaped corner built from a 10 x 3 and a 3 x 10 strip. The first runs
		// right and down from the point; the second is shifted by -10 and -3, so it ends at the
		// point.
		groups[5] = group(sprite(part(GOLD, 0, 0, 10, 3), part(GOLD, 0, 0, 3, 10)),
			sprite(part(GOLD, -10, -3, 10, 3), part(GOLD, -3, -10, 3, 10)));

		for (int t = 0; t < terrain.length; t++)
		{
			// Terrain type t becomes group 6 + t. layout writes the same 6 + index for each map
			// letter, so the two must change together.
			groups[6 + t] = group(sprite(part(OPEN + t, 0, 0, 24, 24)));
		}

		// The selected unit bobs between its two frames.
		groups[15] = unitGroup(PLAYER);
		groups[22] = unitGroup(ENEMY);

		// Five fixed subgroups plus one terrain icon per terrain row, so adding a row to terrain
		// grows this group.
		groups[24] = new short[5 + terrain.length][];
		for (int d = 0; d < 4; d++)
		{
			// Subgroup d holds the panel plus d white 3 x 3 dots spaced 4 px apart. For d = 3 the
			// dots sit at x 34, 38 and 42.
			int[][] parts = new int[1 + d][];
			parts[0] = part(PANEL, 13, 0, 36, 28);
			for (int k = 0; k < d; k++)
			{
				parts[1 + k] = part(WHITE, 34 + 4 * k, 6, 3, 3);
			}
			groups[24][d] = frames(sprite(parts));
		}

		// The unit panel is drawn at y -12; the hp and initiative bars fill in over it.
		groups[24][4] = frames(sprite(part(PANEL, 0, 12, 70, 28),
			part(ENEMY, 21, 16, 25, 5), part(GOLD, 21, 29, 25, 5)));
		// Small 14 x 12 terrain icons fill subgroups 5 + t, in terrain-table order.
		for (int t = 0; t < terrain.length; t++)
		{
			groups[24][5 + t] = frames(sprite(part(OPEN + t, 3, -8, 14, 12)));
		}

		// One 24 x 24 overlay per cell, in the MOVE, ATTACK and HEAL colours, as subgroups 0 to 2.
		groups[25] = group(sprite(part(MOVE, 0, 0, 24, 24)),
			sprite(part(ATTACK, 0, 0, 24, 24)), sprite(part(HEAL, 0, 0, 24, 24)));
		// The same outline in four colours, one single-frame subgroup each.
		groups[26] = group(cursorFrame(WHITE), cursorFrame(GOLD),
			cursorFrame(ENEMY), cursorFrame(WATER));

		// Ten identical 4 x 6 white blocks, one frame each.
		groups[27] = new short[10][];
		for (int i = 0; i < 10; i++)
		{
			groups[27][i] = frames(sprite(part(WHITE, 0, 0, 4, 6)));
		}

		// Subgroup w of group 28 takes weaponColours[w]. Its four entries line up with the four
		// rows of the weapons table.
		int[] weaponColours = {WHITE, GOLD, WATER, ENEMY};
		groups[28] = new short[4][];
		for (int w = 0; w < 4; w++)
		{
			groups[28][w] = frames(sprite(part(PANEL, 0, 0, 36, 24),
				part(weaponColours[w], 4, 4, 28, 16)));
		}

		// Portraits: members 0-6, then 7 for the enemy.
		groups[29] = new short[8][];
		// The test i < 7 gives the seven members the PLAYER colour and slot 7 the ENEMY colour.
		// The portraits table refers to these ids and uses -1 for no portrait.
		for (int i = 0; i < 8; i++)
		{
			groups[29][i] = frames(sprite(part(i < 7 ? PLAYER : ENEMY, -20, 0, 40, 24)));
		}

		// Subgroups 0, 2, 5 and 7 join a horizontal and a vertical strip into a corner, 1, 3, 4
		// and 6 are single strips, and 8 is a 7 x 26 PANEL strip. A negative offset makes a piece
		// extend left of or above the draw point.
		groups[30] = group(sprite(part(BAR, 0, 0, 32, 3), part(BAR, 0, 0, 3, 32)),
			sprite(part(BAR, 0, 0, 32, 3)),
			sprite(part(BAR, -32, 0, 32, 3), part(BAR, -3, 0, 3, 32)),
			sprite(part(BAR, 0, 0, 3, 32)),
			sprite(part(BAR, -3, 0, 3, 32)),
			sprite(part(BAR, 0, -3, 32, 3), part(BAR, 0, -40, 3, 40)),
			sprite(part(BAR, 0, -3, 32, 3)),
			sprite(part(BAR, -32, -3, 32, 3), part(BAR, -3, -40, 3, 40)),
			sprite(part(PANEL, 0, 0, 7, 26)));

		// Each subgroup alternates a 20 x 20 and a 12 x 12 square over four frames. Both squares
		// are centred 12 px above the point, so the mark pulses in place.
		groups[31] = new short[][]
		{
			hitFrames(GOLD), hitFrames(ENEMY)
		};

		// List and text arrows: up, down, left, right, each one pixel apart in its two frames.
		groups[32] = new short[][]
		{
			frames(sprite(part(WHITE, -4, -6, 8, 3)), sprite(part(WHITE, -4, -7, 8, 3))),
			frames(sprite(part(WHITE, -4, 3, 8, 3)), sprite(part(WHITE, -4, 4, 8, 3))),
			frames(sprite(part(WHITE, -8, -4, 3, 8)), sprite(part(WHITE, -9, -4, 3, 8))),
			frames(sprite(part(WHITE, 5, -4, 3, 8)), sprite(part(WHITE, 6, -4, 3, 8)))
		};

		// Soft-key labels: 0 select and 4 menu on the left, 3 back and 7 info on the right.
		groups[33] = new short[][]
		{
			frames(sprite(part(BAR, 2, -10, 24, 8))), {}, {},
			frames(sprite(part(ENEMY, -26, -10, 24, 8))),
			frames(sprite(part(WHITE, 2, -10, 24, 8))), {}, {},
			frames(sprite(part(WATER, -26, -10, 24, 8)))
		};

		// writeTiles reads every slot's length. The slots left unfilled (0, 9-14, 16-21 and 23)
		// therefore become empty arrays rather than null.
		for (int i = 0; i < groups.length; i++)
		{
			if (groups[i] == null)
			{
				groups[i] = new short[0][];
			}
		}
	}

	/**
	 * Four subgroups, each the same pair of 14 x 18 frames, the second 2 px higher. The sprites
	 * are built anew on each pass, so every subgroup gets its own two sprite ids, yet they all
	 * share one rect.
	 */
	private static short[][] unitGroup(int colour)
	{
		short[][] res = new short[4][];
		for (int w = 0; w < 4; w++)
		{
			res[w] = frames(sprite(part(colour, -7, -20, 14, 18)),
				sprite(part(colour, -7, -22, 14, 18)));
		}
		return res;
	}

	// The cursor: four bars around the cell.
	private static short cursorFrame(int colour)
	{
		// Each bar is 2 px thick along one edge of a 24 x 24 cell whose corner is the draw point.
		// The four bars share two rects, 24 x 2 and 2 x 24, per colour.
		return sprite(part(colour, 0, 0, 24, 2), part(colour, 0, 22, 24, 2),
			part(colour, 0, 0, 2, 24), part(colour, 22, 0, 2, 24));
	}

	private static short[] hitFrames(int colour)
	{
		// big and small are built once and listed twice, so the four frames use only two sprite
		// ids.
		short big = sprite(part(colour, -10, -22, 20, 20));
		short small = sprite(part(colour, -6, -18, 12, 12));
		return frames(big, small, big, small);
	}

	private static int[] part(int image, int dx, int dy, int w, int h)
	{
		return new int[] {image, dx, dy, w, h};
	}

	private static short sprite(int[]... parts)
	{
		// Each part becomes {rect id, dx, dy}. The image, width and height go to the shared rect
		// list, so parts of the same image and size share one rect even at different offsets.
		short[][] res = new short[parts.length][];
		for (int i = 0; i < parts.length; i++)
		{
			res[i] = new short[] {rect(parts[i][0], parts[i][3], parts[i][4]),
				(short) parts[i][1], (short) parts[i][2]};
		}
		sprites.addElement(res);
		// The id is the index just added, narrowed to a short to fit the file's 16-bit fields.
		return (short) (sprites.size() - 1);
	}

	private static short rect(int image, int w, int h)
	{
		// A linear search on image, w and h; x and y are not compared because they are always 0.
		// For example, the cursor's 24 x 2 bars in four colours make four rects, one per colour.
		for (int i = 0; i < rects.size(); i++)
		{
			short[] r = rects.elementAt(i);
			if (r[0] == image && r[3] == w && r[4] == h)
			{
				return (short) i;
			}
		}
		rects.addElement(new short[] {(short) image, 0, 0, (short) w, (short) h});
		return (short) (rects.size() - 1);
	}

	private static short[] frames(short... ids)
	{
		// Returns the varargs array itself, so a subgroup's frames are exactly the ids given, in
		// the given order.
		return ids;
	}

	// A group whose subgroups have one frame each.
	private static short[][] group(short... ids)
	{
		short[][] res = new short[ids.length][];
		for (int i = 0; i < ids.length; i++)
		{
			res[i] = new short[] {ids[i]};
		}
		return res;
	}

	private static void writeImage(File file, int w, int h, int argb) throws IOException
	{
		// Every pixel is set to the same value one at a time. TYPE_INT_ARGB keeps the alpha byte,
		// so the PNG carries it.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				image.setRGB(x, y, argb);
			}
		}
		ImageIO.write(image, "png", file);
	}

	private static void writeTiles(File file) throws IOException
	{
		// The file holds, in order: a leading int 0, the groups, the sprites and the rects. Every
		// count and id is a short.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(0);
		// Group count (34). Then, for each group, its subgroup count, and for each subgroup its
		// frame count followed by its sprite ids.
		out.writeShort(groups.length);
		for (int i = 0; i < groups.length; i++)
		{
			out.writeShort(groups[i].length);
			for (int j = 0; j < groups[i].length; j++)
			{
				out.writeShort(groups[i][j].length);
				for (int k = 0; k < groups[i][j].length; k++)
				{
					out.writeShort(groups[i][j][k]);
				}
			}
		}
		// Each sprite is written as its part count followed by three shorts per part.
		out.writeShort(sprites.size());
		for (int i = 0; i < sprites.size(); i++)
		{
			short[][] parts = sprites.elementAt(i);
			out.writeShort(parts.length);
			for (int j = 0; j < parts.length; j++)
			{
				out.writeShort(parts[j][0]);
				out.writeShort(parts[j][1]);
				out.writeShort(parts[j][2]);
			}
		}
		// Each rect is written as its five shorts, {image, 0, 0, w, h}.
		out.writeShort(rects.size());
		for (int i = 0; i < rects.size(); i++)
		{
			short[] r = rects.elementAt(i);
			for (int j = 0; j < 5; j++)
			{
				out.writeShort(r[j]);
			}
		}
		out.close();
	}

	/**
	 * r.x: the image count, then the offset tables of the layouts, matrices and string lists, then
	 * the entries. An offset counts from the byte after the leading int.
	 */
	private static void writeResources(File file) throws IOException
	{
		// Each entry is built into a byte array first, so its length is known before the offset
		// tables are written.
		Vector<byte[]> layouts = new Vector<byte[]>();
		for (int n = 0; n < maps.length; n++)
		{
			layouts.addElement(layout(maps[n]));
		}

		Vector<byte[]> matrices = new Vector<byte[]>();
		matrices.addElement(matrix(terrain));
		matrices.addElement(matrix(unitTypes));
		matrices.addElement(matrix(weapons));
		// Matrix order is terrain, unitTypes and weapons, then for each level n its portraits at
		// index 3 + 2n and its units at 4 + 2n. The loop runs over all nine portrait tables, so
		// the closing text's portraits land last, at index 19, with no units after them.
		for (int n = 0; n < portraits.length; n++)
		{
			matrices.addElement(matrix(portraits[n]));
			if (n < units.length)
			{
				// A type of 10 or more packs a weapon: 93 is type 9 with weapon 3. matrix writes
				// the value unchanged.
				matrices.addElement(matrix(units[n]));
			}
		}

		Vector<byte[]> lists = new Vector<byte[]>();
		for (int n = 0; n < briefings.length; n++)
		{
			lists.addElement(stringList(briefings[n]));
		}

		// This is the size of everything between the leading int and the first entry. With 12
		// images, 8 layouts, 20 matrices and 9 lists it is 2 + 48 + 2 + 32 + 2 + 80 + 2 + 36 =
		// 204, so the first layout's offset is 204.
		int offset = 2 + 4 * colours.length + 2 + 4 * layouts.size() + 2 + 4 * matrices.size()
			+ 2 + 4 * lists.size();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(0);
		// Only the count carries information here. Each image still gets a zero int, which fills
		// the 4 bytes per image that the offset base counts.
		out.writeShort(colours.length);
		for (int i = 0; i < colours.length; i++)
		{
			out.writeInt(0);
		}
		// Each call writes its table and returns the offset just past its last entry, so the three
		// tables number their entries as one run: layouts, then matrices, then lists.
		offset = writeOffsets(out, layouts, offset);
		offset = writeOffsets(out, matrices, offset);
		writeOffsets(out, lists, offset);
		// The entries go out in that same order because matrices and lists are appended to
		// layouts. Writing them in any other order would break every offset.
		layouts.addAll(matrices);
		layouts.addAll(lists);
		for (int i = 0; i < layouts.size(); i++)
		{
			out.write(layouts.elementAt(i));
		}
		out.close();
	}

	private static int writeOffsets(DataOutputStream out, Vector<byte[]> entries, int offset)
		throws IOException
	{
		// Offsets add up each entry's byte length. The layouts of the 7 x 8 and 8 x 10 maps take
		// 228 and 324 bytes, so they sit at 204 and 432.
		out.writeShort(entries.size());
		for (int i = 0; i < entries.size(); i++)
		{
			out.writeInt(offset);
			offset += entries.elementAt(i).length;
		}
		return offset;
	}

	// cols, rows, then for each column, for each row: the terrain group and variant 0.
	private static byte[] layout(String[] map) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The width is taken from row 0, so every row of a map must be as long as the first.
		out.writeShort(map[0].length());
		out.writeShort(map.length);
		// The layout is column-major: all rows of column 0, then all rows of column 1, and so on.
		// Each cell takes 4 bytes, so a 7 x 8 map is 4 + 7 * 8 * 4 = 228 bytes.
		for (int col = 0; col < map[0].length(); col++)
		{
			for (int row = 0; row < map.length; row++)
			{
				// The letters '.', 'f' and '~' give groups 6, 7 and 8. A letter not in
				// terrainChars gives indexOf -1, which writes 5.
				out.writeShort(6 + terrainChars.indexOf(map[row].charAt(col)));
				out.writeShort(0);
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] matrix(short[][] values) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header is the row count, then the column count taken from row 0. Each row is written
		// at its own length, so every row must match that count. For example, terrain becomes 3, 2
		// and six values, 16 bytes in all.
		out.writeShort(values.length);
		out.writeShort(values[0].length);
		for (int i = 0; i < values.length; i++)
		{
			for (int j = 0; j < values[i].length; j++)
			{
				out.writeShort(values[i][j]);
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] stringList(String[] values) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The list is a count, then each string through writeUTF: a 2-byte length followed by
		// modified UTF-8, in which each Chinese character takes 3 bytes. A string longer than
		// 65535 encoded bytes throws UTFDataFormatException.
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
		{
			out.writeUTF(values[i]);
		}
		return bytes.toByteArray();
	}
}
