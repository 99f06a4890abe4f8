/*
 * Holds fixed numeric tables and three point lists for curves, plus a helper that reuses a text
 * layout. Each point list is written as x, y integer pairs and passed through curveData, which
 * doubles every value into a float array when the class is initialized. getCachedLayout keeps one
 * TextLayoutEngine on the SettingsState and rebuilds it only when its inputs change.
 */
package app.home;

public abstract class CurveData {
	public static final float[] levels = {200.0f, 255.0f, 330.0f, 365.0f, 390.0f, 120.0f, 160.0f};
	public static final int[] offsets = {0, 16, 40, 76, 124, 188, 268, 368, 488, 628};
	/**
	 * Values alternate x then y. The last two pairs, 960, 540 and 0, 540, become 1920, 1080 and 0,
	 * 1080 after doubling, so the list follows the upper line and then runs back along a flat
	 * bottom edge at y 1080.
	 */
	public static final float[] pathUp = curveData(
		0, 275, 10, 275, 16, 268, 30, 268, 32, 274, 34, 268,
		46, 269, 70, 267, 98, 260, 102, 260, 106, 257, 114, 257,
		134, 249, 150, 246, 224, 220, 250, 209, 270, 199, 284, 190,
		290, 188, 300, 188, 306, 185, 318, 186, 340, 184, 390, 213,
		422, 228, 442, 235, 444, 238, 446, 237, 450, 238, 456, 240,
		458, 242, 530, 262, 554, 267, 594, 273, 602, 273, 614, 276,
		620, 275, 624, 277, 626, 276, 634, 277, 636, 275, 662, 269,
		670, 270, 682, 267, 694, 262, 706, 262, 720, 265, 732, 264,
		742, 267, 748, 266, 754, 268, 756, 267, 774, 269, 798, 269,
		800, 268, 802, 269, 804, 268, 838, 272, 854, 272, 858, 270,
		870, 270, 872, 269, 876, 270, 884, 269, 908, 270, 918, 268,
		922, 269, 932, 268, 934, 265, 936, 268, 938, 267, 940, 268,
		942, 264, 944, 264, 946, 268, 948, 268, 950, 264, 952, 263,
		958, 264, 960, 268, 960, 540, 0, 540
	);
	public static final float[] pathMid = curveData(
		249, 397, 258, 382, 263, 378, 264, 362, 272, 355, 285, 346,
		305, 337, 324, 330, 348, 324, 375, 320, 410, 317, 441, 314,
		441, 307, 446, 303, 457, 299, 464, 300, 480, 290, 505, 274,
		531, 263, 550, 258, 570, 254, 590, 251, 611, 249, 636, 248,
		651, 248, 670, 248, 690, 247, 710, 246, 723, 246, 731, 247,
		750, 250, 770, 255, 790, 263, 810, 274, 830, 288, 850, 305,
		862, 314, 881, 322, 892, 330, 898, 337, 902, 359, 906, 390,
		904, 406, 904, 426, 890, 441, 880, 463, 867, 471, 839, 472,
		817, 465, 809, 455, 658, 464, 646, 475, 626, 485, 606, 492,
		578, 493, 554, 486, 543, 474, 368, 471, 356, 482, 300, 483,
		280, 469, 247, 460, 245, 455, 249, 450, 247, 402
	);
	/**
	 * Built the same way as pathUp, ending with the same two doubled corner points, 1920, 1080 and
	 * 0, 1080.
	 */
	public static final float[] pathDown = curveData(
		0, 331, 6, 331, 10, 329, 16, 331, 24, 331, 36, 325,
		48, 314, 54, 314, 58, 312, 66, 317, 72, 324, 82, 324,
		92, 315, 98, 307, 108, 300, 114, 304, 134, 341, 142, 346,
		146, 346, 160, 339, 168, 330, 178, 324, 186, 315, 192, 305,
		200, 296, 208, 290, 218, 294, 232, 306, 242, 306, 252, 301,
		256, 301, 258, 301, 264, 306, 280, 336, 286, 344, 296, 349,
		300, 348, 316, 338, 324, 341, 340, 362, 350, 372, 352, 383,
		354, 384, 362, 385, 396, 373, 426, 371, 432, 368, 456, 372,
		464, 364, 468, 362, 476, 366, 482, 373, 486, 373, 492, 378,
		504, 383, 528, 381, 534, 379, 552, 388, 558, 395, 568, 398,
		576, 403, 596, 408, 614, 408, 630, 404, 632, 373, 644, 370,
		654, 361, 678, 319, 690, 312, 714, 311, 722, 317, 740, 340,
		744, 342, 750, 342, 762, 327, 768, 314, 774, 308, 780, 305,
		788, 312, 800, 328, 804, 331, 808, 332, 826, 323, 836, 321,
		840, 321, 848, 326, 854, 326, 870, 317, 880, 308, 886, 307,
		900, 300, 914, 285, 924, 280, 930, 285, 934, 291, 952, 339,
		958, 348, 960, 350, 960, 540, 0, 540
	);

	// Координаты заданы в половинном масштабе и удваиваются.
	public static float[] curveData(final int... curveData) {
		// The output has the same length as the input, so x, y pairs stay aligned, and an empty
		// argument list yields an empty array. For example, the pair 16, 268 becomes 32.0f,
		// 536.0f.
		final float[] pathData = new float[curveData.length];
		for (int pointIndex = 0; pointIndex < curveData.length; pointIndex++) {
			pathData[pointIndex] = curveData[pointIndex] * 2.0f;
		}
		return pathData;
	}

	public static TextLayoutEngine getCachedLayout(final TranslatingCanvas tvCanvas, final SettingsState cover) {
		final TextLayoutEngine layout = cover.cachedLayout;
		// The layout is reused only if all four checks pass: the engine's own input check, the
		// same time text, and both clock offsets unchanged. A null cache short-circuits straight
		// to a rebuild.
		if (layout != null && layout.matchesInput(tvCanvas, cover)
			&& layout.text.equals(cover.timeText)
			&& layout.clockOffsetX == cover.clockOffsetX && layout.clockOffsetY == cover.clockOffsetY) {
			return cover.cachedLayout;
		}
		// The new engine is stored back on cover, so the next call with unchanged inputs returns
		// this same instance.
		cover.cachedLayout = new TextLayoutEngine(tvCanvas, cover);
		return cover.cachedLayout;
	}
}
