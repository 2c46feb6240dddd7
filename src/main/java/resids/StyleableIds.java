/*
 * Groups of integer attribute identifiers are held as int arrays, and int constants give positions
 * inside those arrays. Each constant named ATTRS_nn_INDEX_k equals k and indexes ATTRS_nn, so one
 * slot of a group is read as ATTRS_nn[ATTRS_nn_INDEX_k]. The index constants are declared
 * interleaved across groups rather than next to their array. This has no effect, because each one
 * is a compile-time constant. No state is kept beyond these static values, and no call order
 * matters.
 */
package resids;

/**
 * Attribute id groups and the positions of single attributes inside them.
 */
public final class StyleableIds {
  
   /**
    * ATTRS_05 has six entries, at positions 0 to 5. The constants here name positions 0, 2, 3, 4
    * and 5, and position 1 has none. For example, ATTRS_05[2] is 2130903210.
    */
   public static final int ATTRS_05_INDEX_2=2;
  
   /**
    * ATTRS_15 has 127 entries, so its valid positions run from 0 to 126. Its constants name 0, 1,
    * 86 and the run from 116 to 126.
    */
   public static final int ATTRS_15_INDEX_0=0;
  
   /**
    * ATTRS_30 has 23 entries, and its constants cover every position from 0 to 22, so
    * ATTRS_30_INDEX_22 selects the last value, 2130903988.
    */
   public static final int ATTRS_30_INDEX_1=1;
  
   public static final int ATTRS_05_INDEX_3=3;
  
   public static final int ATTRS_15_INDEX_1=1;
  
   public static final int ATTRS_30_INDEX_2=2;
  
   /**
    * ATTRS_36 has five entries, and all of them are named. ATTRS_36[4] is 2130903774, a value that
    * also sits at position 22 of ATTRS_01 and position 17 of ATTRS_41.
    */
   public static final int ATTRS_36_INDEX_0=0;
  
   /**
    * ATTRS_42 has five entries, but only positions 0 and 4 are named. ATTRS_42[4] is its last
    * value, 2130903953.
    */
   public static final int ATTRS_42_INDEX_0=0;
  
   public static final int ATTRS_05_INDEX_4=4;
  
   /**
    * Worked case: 86 is 14 rows of six plus 2, so ATTRS_15[86] is the third value on the fifteenth
    * row, 2130903748.
    */
   public static final int ATTRS_15_INDEX_86=86;
  
   public static final int ATTRS_30_INDEX_3=3;
  
   public static final int ATTRS_36_INDEX_1=1;
  
   public static final int ATTRS_42_INDEX_4=4;
  
   public static final int ATTRS_05_INDEX_5=5;
  
   public static final int ATTRS_15_INDEX_116=116;
  
   public static final int ATTRS_30_INDEX_4=4;
  
   public static final int ATTRS_36_INDEX_2=2;
  
   public static final int ATTRS_15_INDEX_117=117;
  
   public static final int ATTRS_30_INDEX_5=5;
  
   public static final int ATTRS_36_INDEX_3=3;
  
   public static final int ATTRS_43_INDEX_0=0;
  
   public static final int ATTRS_15_INDEX_118=118;
  
   public static final int ATTRS_30_INDEX_6=6;
  
   public static final int ATTRS_36_INDEX_4=4;
  
   public static final int ATTRS_43_INDEX_1=1;
  
   /**
    * ATTRS_07 has eight entries, and positions 0 to 7 are all named. ATTRS_07[0] is 16842994,
    * which is also ATTRS_44[1].
    */
   public static final int ATTRS_07_INDEX_0=0;
  
   public static final int ATTRS_15_INDEX_119=119;
  
   public static final int ATTRS_30_INDEX_7=7;
  
   public static final int ATTRS_43_INDEX_2=2;
  
   public static final int ATTRS_07_INDEX_1=1;
  
   public static final int ATTRS_15_INDEX_120=120;
  
   public static final int ATTRS_30_INDEX_8=8;
  
   public static final int ATTRS_07_INDEX_2=2;
  
   public static final int ATTRS_15_INDEX_121=121;
  
   public static final int ATTRS_30_INDEX_9=9;
  
   public static final int ATTRS_44_INDEX_0=0;
  
   public static final int ATTRS_07_INDEX_3=3;
  
   public static final int ATTRS_15_INDEX_122=122;
  
   public static final int ATTRS_30_INDEX_10=10;
  
   public static final int ATTRS_44_INDEX_1=1;
  
   public static final int ATTRS_07_INDEX_4=4;
  
   public static final int ATTRS_15_INDEX_123=123;
  
   public static final int ATTRS_30_INDEX_11=11;
  
   /**
    * ATTRS_40 has 16 entries. Positions 0 to 5 and 10 to 15 are named, while 6 to 9 have no
    * constant. ATTRS_40_INDEX_15 is the last slot.
    */
   public static final int ATTRS_40_INDEX_0=0;
  
   public static final int ATTRS_44_INDEX_2=2;
  
   public static final int ATTRS_07_INDEX_5=5;
  
   public static final int ATTRS_15_INDEX_124=124;
  
   public static final int ATTRS_30_INDEX_12=12;
  
   public static final int ATTRS_40_INDEX_1=1;
  
   public static final int ATTRS_07_INDEX_6=6;
  
   public static final int ATTRS_15_INDEX_125=125;
  
   public static final int ATTRS_30_INDEX_13=13;
  
   public static final int ATTRS_40_INDEX_2=2;
  
   public static final int ATTRS_07_INDEX_7=7;
  
   /**
    * This is the final slot of ATTRS_15, holding 2130904030. Any index of 127 or more throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final int ATTRS_15_INDEX_126=126;
  
   public static final int ATTRS_30_INDEX_14=14;
  
   public static final int ATTRS_40_INDEX_3=3;
  
   public static final int ATTRS_30_INDEX_15=15;
  
   public static final int ATTRS_40_INDEX_4=4;
  
   public static final int ATTRS_16_INDEX_0=0;
  
   public static final int ATTRS_30_INDEX_16=16;
  
   public static final int ATTRS_40_INDEX_5=5;
  
   public static final int ATTRS_30_INDEX_17=17;
  
   public static final int ATTRS_40_INDEX_10=10;
  
   public static final int ATTRS_30_INDEX_18=18;
  
   public static final int ATTRS_40_INDEX_11=11;
  
   /**
    * ATTRS_11 has four entries. Positions 1 to 3 are named, and position 0, holding 16843033, has
    * no constant.
    */
   public static final int ATTRS_11_INDEX_1=1;
  
   public static final int ATTRS_18_INDEX_0=0;
  
   public static final int ATTRS_30_INDEX_19=19;
  
   public static final int ATTRS_40_INDEX_12=12;
  
   public static final int ATTRS_11_INDEX_2=2;
  
   public static final int ATTRS_18_INDEX_1=1;
  
   public static final int ATTRS_30_INDEX_20=20;
  
   public static final int ATTRS_40_INDEX_13=13;
  
   public static final int ATTRS_11_INDEX_3=3;
  
   public static final int ATTRS_18_INDEX_2=2;
  
   public static final int ATTRS_30_INDEX_21=21;
  
   public static final int ATTRS_40_INDEX_14=14;
  
   public static final int ATTRS_18_INDEX_3=3;
  
   public static final int ATTRS_30_INDEX_22=22;
  
   public static final int ATTRS_40_INDEX_15=15;
  
   public static final int ATTRS_12_INDEX_0=0;
  
   public static final int ATTRS_12_INDEX_1=1;
  
   /**
    * ATTRS_31 has nine entries, of which positions 1, 5, 7 and 8 are named. ATTRS_31[8] is its
    * last value, 2130903879.
    */
   public static final int ATTRS_31_INDEX_1=1;
  
   public static final int ATTRS_41_INDEX_0=0;
  
   public static final int ATTRS_12_INDEX_2=2;
  
   public static final int ATTRS_31_INDEX_5=5;
  
   public static final int ATTRS_41_INDEX_2=2;
  
   public static final int ATTRS_12_INDEX_3=3;
  
   public static final int ATTRS_31_INDEX_7=7;
  
   public static final int ATTRS_41_INDEX_3=3;
  
   public static final int ATTRS_31_INDEX_8=8;
  
   public static final int ATTRS_41_INDEX_4=4;
  
   /**
    * ATTRS_01 has 29 entries. Its constants name positions 0 to 3, 7, 9, 10, 12 to 15, 17, 20, 22
    * and 25 to 28, and 28 is the last slot.
    */
   public static final int ATTRS_01_INDEX_0=0;
  
   public static final int ATTRS_13_INDEX_0=0;
  
   public static final int ATTRS_41_INDEX_5=5;
  
   public static final int ATTRS_01_INDEX_1=1;
  
   public static final int ATTRS_13_INDEX_1=1;
  
   /**
    * ATTRS_32 has three entries, and only positions 0 and 2 are named.
    */
   public static final int ATTRS_32_INDEX_0=0;
  
   public static final int ATTRS_41_INDEX_6=6;
  
   public static final int ATTRS_01_INDEX_2=2;
  
   public static final int ATTRS_13_INDEX_2=2;
  
   public static final int ATTRS_32_INDEX_2=2;
  
   public static final int ATTRS_41_INDEX_7=7;
  
   public static final int ATTRS_01_INDEX_3=3;
  
   public static final int ATTRS_13_INDEX_3=3;
  
   /**
    * ATTRS_26 has nine entries, and every position from 0 to 8 is named.
    */
   public static final int ATTRS_26_INDEX_0=0;
  
   public static final int ATTRS_41_INDEX_8=8;
  
   public static final int ATTRS_01_INDEX_7=7;
  
   public static final int ATTRS_13_INDEX_4=4;
  
   public static final int ATTRS_26_INDEX_1=1;
  
   public static final int ATTRS_41_INDEX_9=9;
  
   public static final int ATTRS_01_INDEX_9=9;
  
   public static final int ATTRS_13_INDEX_5=5;
  
   public static final int ATTRS_26_INDEX_2=2;
  
   public static final int ATTRS_34_INDEX_0=0;
  
   public static final int ATTRS_41_INDEX_10=10;
  
   public static final int ATTRS_01_INDEX_10=10;
  
   public static final int ATTRS_13_INDEX_6=6;
  
   public static final int ATTRS_26_INDEX_3=3;
  
   public static final int ATTRS_34_INDEX_1=1;
  
   public static final int ATTRS_41_INDEX_11=11;
  
   public static final int ATTRS_01_INDEX_12=12;
  
   public static final int ATTRS_26_INDEX_4=4;
  
   public static final int ATTRS_41_INDEX_12=12;
  
   public static final int ATTRS_01_INDEX_13=13;
  
   /**
    * ATTRS_14 has 21 entries, at positions 0 to 20, and its constants name 1 to 14, 17 and 18.
    * ATTRS_14[0] is 16842804, the same value as ATTRS_13[0], which ATTRS_13_INDEX_0 names.
    */
   public static final int ATTRS_14_INDEX_1=1;
  
   public static final int ATTRS_26_INDEX_5=5;
  
   /**
    * ATTRS_35 has 17 entries, and every position from 0 to 16 is named.
    */
   public static final int ATTRS_35_INDEX_0=0;
  
   public static final int ATTRS_41_INDEX_13=13;
  
   public static final int ATTRS_01_INDEX_14=14;
  
   public static final int ATTRS_14_INDEX_2=2;
  
   public static final int ATTRS_26_INDEX_6=6;
  
   public static final int ATTRS_35_INDEX_1=1;
  
   public static final int ATTRS_41_INDEX_14=14;
  
   public static final int ATTRS_01_INDEX_15=15;
  
   public static final int ATTRS_14_INDEX_3=3;
  
   public static final int ATTRS_26_INDEX_7=7;
  
   public static final int ATTRS_35_INDEX_2=2;
  
   public static final int ATTRS_41_INDEX_15=15;
  
   public static final int ATTRS_01_INDEX_17=17;
  
   public static final int ATTRS_14_INDEX_4=4;
  
   public static final int ATTRS_26_INDEX_8=8;
  
   public static final int ATTRS_35_INDEX_3=3;
  
   public static final int ATTRS_41_INDEX_16=16;
  
   public static final int ATTRS_01_INDEX_20=20;
  
   public static final int ATTRS_14_INDEX_5=5;
  
   public static final int ATTRS_35_INDEX_4=4;
  
   public static final int ATTRS_41_INDEX_17=17;
  
   /**
    * ATTRS_01[22] is 2130903774, which is also ATTRS_41[17] and ATTRS_36[4]. The same value
    * therefore has three different positions, so an index constant is valid only for its own group
    * and cannot be used on another array.
    */
   public static final int ATTRS_01_INDEX_22=22;
  
   public static final int ATTRS_14_INDEX_6=6;
  
   public static final int ATTRS_35_INDEX_5=5;
  
   public static final int ATTRS_41_INDEX_18=18;
  
   public static final int ATTRS_01_INDEX_25=25;
  
   public static final int ATTRS_14_INDEX_7=7;
  
   public static final int ATTRS_28_INDEX_0=0;
  
   public static final int ATTRS_35_INDEX_6=6;
  
   public static final int ATTRS_41_INDEX_19=19;
  
   public static final int ATTRS_01_INDEX_26=26;
  
   public static final int ATTRS_14_INDEX_8=8;
  
   public static final int ATTRS_28_INDEX_1=1;
  
   public static final int ATTRS_35_INDEX_7=7;
  
   public static final int ATTRS_41_INDEX_20=20;
  
   public static final int ATTRS_01_INDEX_27=27;
  
   public static final int ATTRS_14_INDEX_9=9;
  
   public static final int ATTRS_35_INDEX_8=8;
  
   public static final int ATTRS_41_INDEX_21=21;
  
   public static final int ATTRS_01_INDEX_28=28;
  
   public static final int ATTRS_14_INDEX_10=10;
  
   public static final int ATTRS_29_INDEX_0=0;
  
   public static final int ATTRS_35_INDEX_9=9;
  
   public static final int ATTRS_41_INDEX_22=22;
  
   public static final int ATTRS_14_INDEX_11=11;
  
   public static final int ATTRS_29_INDEX_1=1;
  
   public static final int ATTRS_35_INDEX_10=10;
  
   public static final int ATTRS_41_INDEX_23=23;
  
   public static final int ATTRS_02_INDEX_0=0;
  
   public static final int ATTRS_14_INDEX_12=12;
  
   public static final int ATTRS_29_INDEX_2=2;
  
   public static final int ATTRS_35_INDEX_11=11;
  
   public static final int ATTRS_41_INDEX_24=24;
  
   public static final int ATTRS_14_INDEX_13=13;
  
   public static final int ATTRS_29_INDEX_3=3;
  
   public static final int ATTRS_35_INDEX_12=12;
  
   public static final int ATTRS_41_INDEX_25=25;
  
   public static final int ATTRS_03_INDEX_0=0;
  
   public static final int ATTRS_14_INDEX_14=14;
  
   public static final int ATTRS_29_INDEX_4=4;
  
   public static final int ATTRS_35_INDEX_13=13;
  
   public static final int ATTRS_41_INDEX_26=26;
  
   public static final int ATTRS_14_INDEX_17=17;
  
   public static final int ATTRS_29_INDEX_5=5;
  
   public static final int ATTRS_35_INDEX_14=14;
  
   public static final int ATTRS_41_INDEX_27=27;
  
   public static final int ATTRS_14_INDEX_18=18;
  
   public static final int ATTRS_35_INDEX_15=15;
  
   public static final int ATTRS_41_INDEX_28=28;
  
   /**
    * This constant, together with indexes 2 to 5, makes up the named set for ATTRS_05. ATTRS_05[0]
    * is 2130903100, which is also ATTRS_01[0].
    */
   public static final int ATTRS_05_INDEX_0=0;
  
   public static final int ATTRS_30_INDEX_0=0;
  
   public static final int ATTRS_35_INDEX_16=16;
  
   /**
    * ATTRS_41 has 30 entries, so 29 is its last slot. Every position except 1 is named.
    */
   public static final int ATTRS_41_INDEX_29=29;
  
   /**
    * Each non-empty array lists its values in ascending order; this one runs from 2130903100 up to
    * 2130903981. The index constants depend on this exact order. Inserting a value shifts every
    * later position, so each index constant past the insertion point would have to change to
    * match.
    */
   public static final int[] ATTRS_01={2130903100, 2130903107, 2130903108, 2130903245, 2130903246, 2130903247,
     2130903248, 2130903249, 2130903250, 2130903286, 2130903302, 2130903303,
     2130903347, 2130903457, 2130903463, 2130903469, 2130903470, 2130903473,
     2130903483, 2130903502, 2130903661, 2130903724, 2130903774, 2130903783,
     2130903784, 2130903881, 2130903884, 2130903970, 2130903981};
  
   /**
    * ATTRS_02 is a single-entry group whose only value, 16842931, is also ATTRS_27[0].
    * ATTRS_02_INDEX_0 is its only valid index.
    */
   public static final int[] ATTRS_02={16842931};
  
   public static final int[] ATTRS_03={16843071};
  
   /**
    * ATTRS_04 has length 0 and no index constants, so any read such as ATTRS_04[0] throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final int[] ATTRS_04={};
  
   /**
    * ATTRS_05 opens with the same two values as ATTRS_01, 2130903100 and 2130903107, at the same
    * positions, 0 and 1.
    */
   public static final int[] ATTRS_05={2130903100, 2130903107, 2130903210, 2130903457, 2130903884, 2130903981};
  
   public static final int[] ATTRS_06={2130903366, 2130903489};
  
   public static final int[] ATTRS_07={16842994, 2130903156, 2130903157, 2130903650, 2130903651, 2130903721,
     2130903845, 2130903847};
  
   /**
    * ATTRS_37 holds the same six values in the same order as this array, but the two are separate
    * objects: == between them is false, while Arrays.equals is true.
    */
   public static final int[] ATTRS_08={16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  
   public static final int[] ATTRS_09={16842960, 16843161};
  
   public static final int[] ATTRS_10={16843161, 16843849, 16843850, 16843851};
  
   public static final int[] ATTRS_11={16843033, 2130903860, 2130903968, 2130903969};
  
   public static final int[] ATTRS_12={16843074, 2130903965, 2130903966, 2130903967};
  
   public static final int[] ATTRS_13={16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
     16843667};
  
   public static final int[] ATTRS_14={16842804, 2130903094, 2130903095, 2130903096, 2130903097, 2130903098,
     2130903331, 2130903332, 2130903333, 2130903334, 2130903336, 2130903337,
     2130903338, 2130903339, 2130903389, 2130903411, 2130903420, 2130903523,
     2130903622, 2130903923, 2130903951};
  
   /**
    * ATTRS_15 is the largest group, with 127 entries: 21 full rows of six plus one final value. It
    * starts with two values in the 1684xxxx range, and the rest follow in ascending order.
    */
   public static final int[] ATTRS_15={16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043,
     2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049,
     2130903050, 2130903051, 2130903052, 2130903054, 2130903055, 2130903056,
     2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062,
     2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068,
     2130903069, 2130903070, 2130903071, 2130903072, 2130903076, 2130903077,
     2130903078, 2130903079, 2130903080, 2130903093, 2130903132, 2130903149,
     2130903150, 2130903151, 2130903152, 2130903153, 2130903158, 2130903159,
     2130903171, 2130903178, 2130903216, 2130903217, 2130903218, 2130903219,
     2130903220, 2130903221, 2130903222, 2130903229, 2130903230, 2130903236,
     2130903258, 2130903299, 2130903300, 2130903301, 2130903304, 2130903306,
     2130903341, 2130903342, 2130903344, 2130903345, 2130903346, 2130903469,
     2130903482, 2130903646, 2130903647, 2130903648, 2130903649, 2130903652,
     2130903653, 2130903654, 2130903655, 2130903656, 2130903657, 2130903658,
     2130903659, 2130903660, 2130903748, 2130903749, 2130903750, 2130903773,
     2130903775, 2130903788, 2130903810, 2130903811, 2130903812, 2130903829,
     2130903830, 2130903831, 2130903832, 2130903857, 2130903858, 2130903891,
     2130903934, 2130903936, 2130903937, 2130903938, 2130903940, 2130903941,
     2130903942, 2130903943, 2130903946, 2130903947, 2130903983, 2130903984,
     2130903985, 2130903986, 2130904012, 2130904021, 2130904022, 2130904023,
     2130904024, 2130904025, 2130904026, 2130904027, 2130904028, 2130904029,
     2130904030};
  
   public static final int[] ATTRS_16={2130903081};
  
   public static final int[] ATTRS_17={16843173, 16843551, 2130903082};
  
   public static final int[] ATTRS_18={16843015, 2130903154, 2130903160, 2130903161};
  
   public static final int[] ATTRS_19={2130903090, 2130903091, 2130903114, 2130903215, 2130903335, 2130903424,
     2130903856, 2130903955};
  
   public static final int[] ATTRS_20={2130903412, 2130903413, 2130903414, 2130903415, 2130903416, 2130903417,
     2130903418};
  
   public static final int[] ATTRS_21={16844082, 16844083, 16844095, 16844143, 16844144, 2130903410,
     2130903419, 2130903420, 2130903421, 2130904006};
  
   public static final int[] ATTRS_22={16842755, 16842960, 16842961};
  
   public static final int[] ATTRS_23={16842755, 16842961};
  
   public static final int[] ATTRS_24={16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
     16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
  
   public static final int[] ATTRS_25={16843173, 16844052};
  
   public static final int[] ATTRS_26={16842927, 16842948, 16843046, 16843047, 16843048, 2130903303,
     2130903305, 2130903699, 2130903841};
  
   public static final int[] ATTRS_27={16842931, 16842996, 16842997, 16843137};
  
   public static final int[] ATTRS_28={16843436, 16843437};
  
   public static final int[] ATTRS_29={16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
  
   /**
    * ATTRS_30 has 23 entries: thirteen values in the 1684xxxx range first, then ten larger ones,
    * keeping the ascending order.
    */
   public static final int[] ATTRS_30={16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
     16843231, 16843233, 16843234, 16843235, 16843236, 16843237,
     16843375, 2130903053, 2130903073, 2130903075, 2130903083, 2130903244,
     2130903479, 2130903480, 2130903728, 2130903840, 2130903988};
  
   public static final int[] ATTRS_31={16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
     16843057, 2130903779, 2130903879};
  
   public static final int[] ATTRS_32={16843126, 16843465, 2130903735};
  
   public static final int[] ATTRS_33={2130903868};
  
   public static final int[] ATTRS_34={2130903738, 2130903747};
  
   public static final int[] ATTRS_35={16842970, 16843039, 16843296, 16843364, 2130903203, 2130903237,
     2130903294, 2130903426, 2130903481, 2130903524, 2130903786, 2130903787,
     2130903827, 2130903828, 2130903880, 2130903888, 2130904014};
  
   public static final int[] ATTRS_36={16842930, 16843126, 16843131, 16843362, 2130903774};
  
   public static final int[] ATTRS_37={16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  
   public static final int[] ATTRS_38={16843161};
  
   public static final int[] ATTRS_39={16843044, 16843045, 16843074, 2130903844, 2130903859, 2130903889,
     2130903890, 2130903892, 2130903959, 2130903960, 2130903961, 2130903992,
     2130903997, 2130903998};
  
   public static final int[] ATTRS_40={16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
     16843105, 16843106, 16843107, 16843108, 16843692, 16844165,
     2130903411, 2130903420, 2130903923, 2130903951};
  
   /**
    * ATTRS_41 has 30 entries, in five full rows of six. Its two smallest values come first, at
    * positions 0 and 1.
    */
   public static final int[] ATTRS_41={16842927, 16843072, 2130903155, 2130903211, 2130903212, 2130903245,
     2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903661,
     2130903662, 2130903692, 2130903700, 2130903722, 2130903723, 2130903774,
     2130903881, 2130903882, 2130903883, 2130903970, 2130903972, 2130903973,
     2130903974, 2130903975, 2130903976, 2130903977, 2130903978, 2130903979};
  
   public static final int[] ATTRS_42={16842752, 16842970, 2130903740, 2130903745, 2130903953};
  
   public static final int[] ATTRS_43={16842964, 2130903109, 2130903110};
  
   /**
    * ATTRS_44 has three entries, all named by ATTRS_44_INDEX_0 to ATTRS_44_INDEX_2. Its first
    * value, 16842960, also appears in ATTRS_09, ATTRS_22, ATTRS_29 and ATTRS_30.
    */
   public static final int[] ATTRS_44={16842960, 16842994, 16842995};
  
}
