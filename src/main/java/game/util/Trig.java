package game.util;

public class Trig {
	// lookup tables for trig
	public static short[] coarseTable = { 
		  0, 100, 201, 302, 403, 505, 607, 710, 814, 919,
		 1025,1133,1242,1353,1465,1580,1696,1815,1937,2061,
		 2189,2320,2455,2593,2736,2884,3037,3196,3361,3533,
		 3712,3899,4095};
		
	public static short[] sineTable = { 
		     0,  100,  200,  301,  401,  501,  601,  700,  799,  897,  995, 1092, 
		  1189, 1284, 1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191, 
		  2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824, 2896, 2966, 3034, 3101, 
		  3166, 3229, 3289, 3348, 3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744, 
		  3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 
		  4076, 4084, 4091, 4094, 4096};	
	
	public static short[] cosineTable = { 
			  4096,4094,4091,4084,4076,4065,4051,4035,4017,3996,
			  3973,3947,3919,3889,3856,3821,3784,3744,3702,3658,
			  3612,3563,3513,3460,3405,3348,3289,3229,3166,3101,
			  3034,2966,2896,2824,2750,2675,2598,2519,2439,2358,
			  2275,2191,2105,2018,1930,1841,1751,1659,1567,1474,
			  1379,1284,1189,1092, 995, 897, 799, 700, 601, 501,
			   401, 301, 200, 100, 0};
	
	public static boolean enabled = true;

	// sine of 0..90 degrees, scaled by 2^20
	private static final int[] sineByDegree = { 0, 18300, 36594, 54878, 73144,
			91389, 109606, 127789, 145933, 164033, 182083, 200077, 218011,
			235878, 253673, 271391, 289026, 306573, 324027, 341382, 358634,
			375776, 392803, 409711, 426494, 443147, 459665, 476043, 492276,
			508359, 524287, 540056, 555660, 571095, 586356, 601438, 616337,
			631048, 645567, 659890, 674011, 687927, 701634, 715127, 728402,
			741455, 754282, 766879, 779243, 791370, 803255, 814896, 826289,
			837430, 848315, 858943, 869308, 879409, 889242, 898805, 908093,
			917105, 925837, 934288, 942453, 950332, 957921, 965219, 972222,
			978930, 985339, 991448, 997255, 1002758, 1007955, 1012846, 1017428,
			1021701, 1025662, 1029310, 1032645, 1035666, 1038371, 1040760,
			1042831, 1044585, 1046021, 1047138, 1047937, 1048416, 1048576 };
	
	// angle of (x, y) seen from (0, 0), in 256ths of a full turn
	public static int angle(int x, int y) {
		if((x == 0) && (y == 0)) return 0;
		int a = ((x >= 0) ? x : -x);
		int b = ((y >= 0) ? y : -y);
		int angle;
		if(a >= b) {
			// The ratio is scaled by 4096, so 4096 means 45 degrees and index 32 out of 64 per
			// quarter turn.
			angle = nearestIndex(((b << 12) / a));
		}
		else {
			// When |y| > |x| the reciprocal ratio is looked up and taken away from a quarter turn
			// (64).
			angle = 64 - nearestIndex(((a << 12) / b));
		}
		// Folds the first-quadrant value into the right quadrant: 0..63 in the first, 128 - a in
		// the second, 128 + a in the third, 256 - a in the fourth.
		return ((x >= 0) ? (y >= 0 ? angle : (256 - angle)) : (y >= 0 ? (128 - angle) : (128 + angle)));
	}
	
	// binary search for the table index whose value is nearest
	public static int nearestIndex(int value) {
		int Rlow = 0;
		int Rhi  = 32;
		int Rcur = 16;
		int ri = 16;
		// Five halvings (16, 8, 4, 2, 1) leave Rlow and Rhi bracketing value inside the 33-entry
		// table.
		while(ri > 0) {
			ri >>= 1;
			if(coarseTable[Rcur] > value) {
				Rhi  = Rcur;
				Rcur -=  ri;
			}
			else {
				Rlow = Rcur;
				Rcur +=  ri;
			}
		}
		// Ties go to Rlow.
		return ((coarseTable[Rhi] - value) < (value - coarseTable[Rlow]) ? Rhi : Rlow);
	}
	
	// r * cos(angle), angle in 256ths of a full turn
	public static int cos(int r, int angle)
	{
		int i = angle;
		// Mirrors the angle into 0..64 so the quarter-wave tables can be used; the sign is put
		// back afterwards.
		if(i >= 128) i = 256 - i;
		if(i > 64) i = 128 - i;
		// Table entries are scaled by 4096, so the shift by 12 returns r times the cosine; r = 100
		// at angle 32 gives (100*2896) >> 12 = 70.
		int retVal = (r * cosineTable[i]) >> 12;
		return (angle > 64 && angle < 192 ? -retVal : retVal);
		
	}
	
	public static int sin(int r, int angle)
	{
		int i = angle;
		if(i >= 128) i = 256 - i;
		if(i > 64) i = 128 - i;
		int retVal = (r * sineTable[i]) >> 12;
		return (angle <= 128 ? retVal : -retVal);
	}
	
	/**
	 * Octagon estimate of sqrt(x*x + y*y) from a + b - 5/8 of the smaller; (3, 4) gives 7 - 1 - 0
	 * + 0 = 6 against the true value 5.
	 */
	public static int approxMagnitude(int x, int y)  {
		int a = ((x >= 0) ? x : -x);
		int b = ((y >= 0) ? y : -y);
		int ab = (a + b);
		int c = ((a > b) ? b : a);

		return (ab - (c >> 1) - (c >> 2) + (c >> 3));
	}
	
	/**
	 * Calculates the angle in degrees from point1 to point2 in a
	 * counter-clockwise direction with zero degrees at the right. The angle
	 * returned will be in the range 0 to 360.
	 * 
	 * @param x1
	 *            x-value of the first point
	 * @param y1
	 *            y-value of the first point
	 * @param x2
	 *            x-value of the second point
	 * @param y2
	 *            y-value of the second point
	 * @return angle between 0 &lt;= angle &lt;= 360
	 */
	public static final int angleBetween(int x1, int y1, int x2, int y2) {
		int dy = y2 - y1;
		int dx = x2 - x1;
		int thetaDegrees = 0;

		if (dx == 0 || dy == 0) {
			if (dx == 0)
				if (dy > 0) {
					thetaDegrees = 270;
				} else {
					thetaDegrees = 90;
				}
			else if (dy == 0)
				if (dx > 0) {
					thetaDegrees = 0;
				} else {
					thetaDegrees = 180;
				}
		} else {
			// The slope is scaled by 2^20; the shift overflows when |dy| is 2048 or larger.
			thetaDegrees = Math.abs((dy << 20) / dx);
			thetaDegrees = findAngleBucket(thetaDegrees);

			// Screen y grows downward, so dy < 0 means the point is above, and that is the
			// quadrant assumed when none of these cases applies.
			if (dx < 0 && dy < 0) // second quad
				thetaDegrees = 180 - thetaDegrees;
			else if (dx < 0 && dy > 0) // third quad
				thetaDegrees = 180 + thetaDegrees;
			else if (dx > 0 && dy > 0) // fourth quad
				thetaDegrees = 360 - thetaDegrees;
		}

		return thetaDegrees;
	}

	/**
	 * Slope tan(i degrees) scaled by 2^20 for i = 0..90, the final entry capping near-vertical
	 * slopes.
	 */
	private static final int angleBuckets[] = { 0, 18302, 36617, 54953, 73323,
			91738, 110209, 128748, 147367, 166078, 184892, 203822, 222881,
			242082, 261439, 280965, 300674, 320581, 340702, 361053, 381650,
			402510, 423652, 445094, 466856, 488959, 511424, 534276, 557537,
			581235, 605395, 630048, 655223, 680953, 707273, 734220, 761835,
			790158, 819237, 849120, 879859, 911513, 944142, 977812, 1012598,
			1048575, 1085832, 1124460, 1164561, 1206248, 1249644, 1294883,
			1342116, 1391507, 1443241, 1497521, 1554577, 1614665, 1678072,
			1745123, 1816186, 1891681, 1972084, 2057946, 2149899, 2248678,
			2355140, 2470290, 2595316, 2731633, 2880938, 3045285, 3227185,
			3429737, 3656819, 3913338, 4205608, 4541881, 4933162, 5394455,
			5946770, 6620448, 7461005, 8539966, 9976534, 11985278, 14995335,
			20008021, 30027287, 60072878, Integer.MAX_VALUE };

	private static final int findAngleBucket(int result) {
		for (int i = angleBuckets.length - 2; i >= 0; i--) {
			if (angleBuckets[i] <= result && result <= angleBuckets[i + 1]) {

				return i;
			}

		}

		// Unreached for any non-negative input, because the last bucket ends at Integer.MAX_VALUE.
		return 90;
	}
}
