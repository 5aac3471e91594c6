/*
 * Encrypts and decrypts byte arrays with a 16-byte block cipher in CBC mode. The constructor turns
 * a 16-byte key into 32 subkey words and keeps the IV. encryptBlock and decryptBlock load 16 bytes
 * into four big-endian state words, run sixteen half-rounds through feistelRound, and store the
 * words back with the two halves swapped. The CBC methods chain blocks around them. cbcEncrypt
 * pads to whole blocks and XORs each plaintext block with the IV or the previous ciphertext before
 * encrypting. The decrypt methods XOR each decrypted block with the IV or the previous ciphertext
 * block afterwards.
 */
package dorlato.jce.provider.cipher;

/**
 * Every block call writes the same instance state array, so calls on one instance from several
 * threads would overwrite each other's intermediate words.
 */
public class CbcBlockCipher {

    // Block size in bytes
    private static final int BLOCK_SIZE = 16;

    // Block size in 32-bit words
    private static final int BLOCK_WORDS = 4;
	
	// State array - holds the 16-byte scratch block
    private int state[] = new int[4];
    
    // Subkeys array - holds the 32 round key words, two per round
    private int subkeys[] = new int[32];
    
    // Initialization Vector
    protected byte[] iv;
    
    // 4 lookup tables of the round function, indexed by the 4 bytes of a word
    private static final int sbox0[] = {
            696885672, 92635524, 382128852, 331600848, 340021332, 487395612, 747413676, 621093156,
            491606364, 54739776, 403181592, 504238620, 289493328, 1020063996, 181060296, 591618912,
            671621160, 71581764, 536879136, 495817116, 549511392, 583197408, 147374280, 386339604,
            629514660, 261063564, 50529024, 994800504, 999011256, 318968592, 314757840, 785310444,
            809529456, 210534540, 1057960764, 680042664, 839004720, 500027868, 919007988, 876900468,
            751624428, 361075092, 185271048, 390550356, 474763356, 457921368, 1032696252, 16843008,
            604250148, 470552604, 860058480, 411603096, 268439568, 214745292, 851636976, 432656856,
            738992172, 667411428, 843215472, 58950528, 462132120, 297914832, 109478532, 164217288,
            541089888, 272650320, 595829664, 734782440, 218956044, 914797236, 512660124, 256852812,
            931640244, 441078360, 113689284, 944271480, 646357668, 302125584, 797942700, 365285844,
            557932896, 63161280, 881111220, 21053760, 306336336, 1028485500, 227377548, 134742024,
            521081628, 428446104, 0, 420024600, 67371012, 323179344, 935850996, 566354400,
            1036907004, 910586484, 789521196, 654779172, 813740208, 193692552, 235799052, 730571688,
            578986656, 776888940, 327390096, 223166796, 692674920, 1011642492, 151585032, 168428040,
            1066382268, 802153452, 868479984, 96846276, 126321540, 335810580, 1053750012, 608460900,
            516870876, 772678188, 189481800, 436867608, 101057028, 553722144, 726360936, 642146916,
            33686016, 902164980, 310547088, 176849544, 202113036, 864269232, 1045328508, 281071824,
            977957496, 122110788, 377918100, 633725412, 637936164, 8421504, 764256684, 533713884,
            562143648, 805318704, 923218740, 781099692, 906375732, 352653588, 570565152, 940060728,
            885321972, 663200676, 88424772, 206323788, 25264512, 701096424, 75792516, 394761108,
            889532724, 197903304, 248431308, 1007431740, 826372464, 285282576, 130532292, 160006536,
            893743476, 1003222008, 449499864, 952692984, 344232084, 424235352, 42107520, 80003268,
            1070593020, 155795784, 956903736, 658989924, 12632256, 265274316, 398971860, 948482232,
            252642060, 244220556, 37896768, 587408160, 293704080, 743202924, 466342872, 612671652,
            872689716, 834793968, 138952776, 46318272, 793731948, 1024274748, 755835180, 4210752,
            1049539260, 1041117756, 1015853244, 29475264, 713728680, 982168248, 240009804, 356864340,
            990589752, 483184860, 675831912, 1062171516, 478974108, 415813848, 172638792, 373707348,
            927429492, 545300640, 768467436, 105267780, 897954228, 722150184, 625303908, 986379000,
            600040416, 965325240, 830583216, 529503132, 508449372, 969535992, 650568420, 847426224,
            822161712, 717939432, 760045932, 525292380, 616882404, 817950960, 231588300, 143163528,
            369496596, 973746744, 407392344, 348442836, 574775904, 688464168, 117900036, 855847728,
            684253416, 453710616, 84214020, 961114488, 276861072, 709517928, 705307176, 445289112 };
    
    /**
     * Indexed by bits 8 to 15 of a word. Its entry is XORed with the entries from the other three
     * tables to form the word substitution that both feistelRound and expandKey use.
     */
    private static final int sbox1[] = {
            943196208, -399980320, 741149985, -1540979038, -871379005, -601960750, -1338801229, -1204254544,
            -1406169181, 1612726368, 1410680145, -1006123069, 1141130304, 1815039843, 1747667811, 1478183763,
            -1073495101, 1612857954, 808649523, -1271560783, 673777953, -1608482656, -534592798, -1540913245,
            -804011053, -1877900911, 269549841, 67503618, 471600144, -1136882512, 875955762, 1208699715,
            -332410909, -2012706688, 1814842464, -1473738592, 337053459, -1006320448, 336987666, -197868304,
            -1073560894, 1141196097, -534658591, -736704814, 1010765619, 1010634033, -1945203070, -1743222640,
            673712160, 1276005954, -197736718, 1010699826, -1541044831, -130430479, 202181889, -601894957,
            -669464368, 673909539, 1680229986, 2017086066, 606537507, 741281571, -265174543, 1882342002,
            1073889858, -736836400, 1073824065, -1073692480, 1882407795, 1680295779, -1406366560, -2012509309,
            -197670925, -1406300767, -2147450752, 471797523, -938816830, 741084192, -1473607006, 875824176,
            -804076846, 134941443, -332476702, -399914527, 1545424209, -1810594672, 404228112, -130496272,
            1410811731, -1406234974, 134744064, -1006254655, 269681427, -871510591, -2079947134, -1204188751,
            -62926861, 2084392305, -1073626687, 808517937, -197802511, -2012575102, 1747602018, -1338932815,
            -804142639, 538968096, -736639021, 131586, 539099682, 67372032, 1747470432, 1882276209,
            67569411, -669266989, -1675784815, -1743156847, 1612792161, -1136750926, -467220766, 1478052177,
            -602026543, 1343308113, -1877966704, -602092336, -1743091054, -1608285277, -1473541213, -804208432,
            -2147384959, 202313475, 1141327683, 404359698, -534527005, -332608288, -1945268863, -1136685133,
            -1810463086, 2017151859, 1545358416, -1608351070, -1608416863, 1612923747, 539165475, 1275940161,
            -938948416, -1675719022, -1675850608, 943327794, 202116096, 741215778, -1204122958, 1814974050,
            -1675653229, 1478117970, -265108750, -1877835118, -265042957, 1208568129, 2016954480, -871576384,
            336921873, -130298893, 1882210416, 1949648241, 2084523891, 875889969, 269484048, 197379,
            1680098400, 1814908257, -1006188862, 1949582448, -736770607, -1271626576, -399848734, 134809857,
            1949714034, 404293905, -62992654, 1073758272, 269615634, -534724384, -1136816719, 67437825,
            -130364686, 65793, -265240336, 673843746, 1545490002, -1473672799, 1410745938, 1073955651,
            -2080012927, 336856080, -2012640895, -1743025261, -1338998608, -467286559, 1208502336, 2017020273,
            -1810397293, -63124240, 471731730, -2147319166, 539033889, -1945334656, 404425491, 1545555795,
            1949779827, 1410614352, -1338867022, 471665937, 606405921, 1276071747, 0, 1141261890,
            -332542495, 1477986384, 1343373906, -399782941, 2084458098, -669332782, -938882623, -63058447,
            808452144, -1810528879, 1680164193, 1010568240, -1271494990, -467352352, -1204057165, 2084326512,
            202247682, 1343242320, 943262001, 606471714, 808583730, -2080078720, 1747536225, -1877769325,
            876021555, -467154973, 606340128, -1541110624, -938751037, 1343439699, 134875650, -2079881341,
            -669398575, 1275874368, -2147253373, -1945137277, -871444798, 943393587, 1208633922, -1271429197 };
    
    /**
     * Indexed by bits 16 to 23 of a word.
     */
    private static final int sbox2[] = {
            -1582814839, -2122054267, -757852474, -741338173, 1347687492, 287055117, -1599329140, 556016901,
            1364991309, 1128268611, 270014472, 303832590, 1364201793, -251904820, -1027077430, 1667244867,
            539502600, 1078199364, 538976256, -1852039795, -522182464, -488627518, -1060632376, 320083719,
            -1583078011, -2087972977, 50332419, 1937259339, -1279771765, 319820547, -758115646, -487838002,
            1886400576, -2138305396, 859586319, -1599592312, 842019330, -774103603, -218876218, 1886663748,
            -521392948, -1852566139, 50858763, 1398019911, 1348213836, 1398283083, -1313063539, 16777473,
            539239428, 270277644, 1936732995, -1869080440, 269488128, -1060369204, -219139390, -774366775,
            539765772, -471586873, 1919955522, -2088762493, -1818748021, -774893119, -2105276794, -1043854903,
            1616912448, 1347424320, -1549786237, -471323701, 17566989, -1296812410, -1835262322, 1129058127,
            -1280034937, 1381505610, -1027340602, 1886926920, -1566300538, 303043074, -1548996721, -774629947,
            1633689921, -1010826301, -1330367356, 1094713665, 1380979266, 1903967565, -2121527923, 526344,
            320610063, -1852302967, 0, 286791945, 263172, 1397756739, -202098745, -505404991,
            -235127347, 1920218694, 590098191, 589571847, -1330630528, -2088236149, 34344462, -1549259893,
            -1566563710, 1651256910, -1819274365, 1095503181, 1634216265, 1887190092, 17303817, 34081290,
            -1279508593, -471060529, -202361917, -1044118075, -2088499321, 269751300, -218349874, 1617175620,
            -757326130, 573320718, 1128794955, 303569418, 33818118, 555753729, 1667771211, 1650730566,
            33554946, -235653691, -1836051838, -2105013622, 789516, -1280298109, 1920745038, -791670592,
            1920481866, 1128531783, -1835788666, -505141819, 572794374, -2139094912, -1582551667, -740548657,
            -1583341183, 808464384, 859059975, -1565774194, 842282502, 286528773, 572531202, 808990728,
            -252431164, -1549523065, 1094976837, 1078725708, -2122317439, -504878647, -2138831740, -1819011193,
            825505029, -1010299957, -1026814258, 809253900, 1903178049, 286265601, -1010563129, -2121791095,
            1903441221, -201835573, -757589302, -252167992, -1869343612, 1364728137, -2105539966, -1060895548,
            -201572401, 1095240009, 825768201, 1667508039, -1061158720, -1010036785, -741075001, -1330104184,
            51121935, -2104750450, 1111491138, 589308675, -1852829311, 1617701964, -740811829, -1599855484,
            808727556, -235916863, 1078462536, -1027603774, 1668034383, 826031373, 556543245, 1077936192,
            -1296286066, 842808846, -1329841012, -1044381247, -1566037366, -1296549238, 1112280654, 1364464965,
            859323147, -790881076, 1617438792, 1937522511, -1868817268, -791144248, 1112017482, 1381242438,
            1936996167, -1600118656, -504615475, 1111754310, -1313589883, 589835019, 1633953093, -218613046,
            -471850045, -1313326711, -1313853055, -1818484849, 1381768782, -235390519, -488364346, -1297075582,
            825241857, -488101174, 1634479437, 1398546255, -521919292, -252694336, -1043591731, -2138568568,
            303306246, 842545674, 1347950664, -791407420, 1650467394, 556280073, 50595591, 858796803,
            -521656120, 320346891, 17040645, 1903704393, -1869606784, 1650993738, 573057546, -1835525494 };
    
    /**
     * Indexed by the top byte, bits 24 to 31. The unsigned shift and the &255 mask keep every
     * index in 0 to 255, even for negative words.
     */
    private static final int sbox3[] = {
            137377848, -924784600, 220277805, -2036161498, -809251825, -825041890, -2085375949, -2001684424,
            -1885098961, 1080057888, 1162957845, -943471609, 1145062404, 1331915823, 1264805931, 1263753243,
            -1010581501, 1113743394, 53686323, -2051951563, 153167913, -2136956896, -1025318878, -2019318745,
            -1009528813, -2121166831, 17895441, 100795398, 202382364, -1934574532, 103953462, 1262700555,
            -807146449, -2004842488, 1281387564, -2002737112, 118690839, -993999868, 101848086, -990841804,
            -1027424254, 1161905157, -1042161631, -959261674, 255015999, 221330493, -1904047090, -2003789800,
            136325160, 1312967694, -957156298, 238173246, -2053004251, -906889159, 218172429, -808199137,
            -925837288, 186853419, 1180853286, 1249015866, 119743527, 253963311, -1041108943, 1114796082,
            1111638018, -992947180, 1094795265, -1061109760, 1131638835, 1197696039, -1935627220, -1954314229,
            -940313545, -1918784467, -2139062272, 252910623, -893204470, 203435052, -1969051606, 70267956,
            -1026371566, 184748043, -823989202, -907941847, 1297177629, -2070899692, 135272472, -923731912,
            1196643351, -1901941714, 134219784, -977157115, 51580947, -842937331, -2038266874, -1984841671,
            -806093761, 1299283005, -1044267007, 20000817, -973999051, -1971156982, 1247963178, -2119061455,
            -1043214319, 2105376, -942418921, 33685506, 35790882, 67109892, 1214277672, 1097953329,
            117638151, -875309029, -1919837155, -1986947047, 1096900641, -1900889026, -958208986, 1230067737,
            -841884643, 1095847953, -2138009584, -858727396, -1970104294, -2086428637, -1952208853, -1060057072,
            -2122219519, 251857935, 1195590663, 168957978, -1008476125, -857674708, -1920889843, -1884046273,
            -2037214186, 1265858619, 1280334876, -2103271390, -2120114143, 1130586147, 52633635, 1296124941,
            -926889976, -1902994402, -1936679908, 171063354, 201329676, 237120558, -1967998918, 1315073070,
            -1886151649, 1246910490, -1024266190, -2104324078, -1007423437, 1229015049, 1215330360, -859780084,
            85005333, -873203653, 1081110576, 1165063221, 1332968511, 87110709, 1052688, 50528259,
            1147167780, 1298230317, -960314362, 1148220468, -976104427, -2068794316, -891099094, 151062537,
            1181905974, 152115225, -822936514, 1077952512, 34738194, -1059004384, -1917731779, 83952645,
            -890046406, 16842753, -1057951696, 170010666, 1314020382, -1985894359, 1179800598, 1128480771,
            -2055109627, 68162580, -1987999735, -1953261541, -2135904208, -975051739, 1212172296, 1232173113,
            -2020371433, -856622020, 236067870, -2105376766, 18948129, -1937732596, 185800731, 1330863135,
            1198748727, 1146115092, -2102218702, 219225117, 86058021, 1329810447, 0, 1178747910,
            -840831955, 1213224984, 1112690706, -874256341, 1316125758, -892151782, -910047223, -839779267,
            3158064, -2054056939, 1164010533, 204487740, -2035108810, -991894492, -1951156165, 1282440252,
            235015182, 1079005200, 154220601, 102900774, 36843570, -2071952380, 1231120425, -2087481325,
            120796215, -941366233, 69215268, -2069847004, -876361717, 1129533459, 167905290, -2021424121,
            -908994535, 1279282188, -2088534013, -1887204337, -826094578, 187906107, 1245857802, -2018266057 };

    // Expands the 16-byte key and keeps the IV for CBC mode
    public CbcBlockCipher(byte[] k, byte[] iv) {
        super();
        // Subkeys must exist before any block call. expandKey reads bytes 0 to 15 only, so a
        // shorter key throws ArrayIndexOutOfBoundsException here, and bytes after the sixteenth
        // are ignored.
        expandKey(k);
        // The caller's array reference is stored as is, so later changes to that array change the
        // IV used by every following call. The CBC methods read its first 16 bytes.
        this.iv = iv;
    }

    // Four Feistel rounds on the state, using the subkey pairs starting at
    // wk0, wk1, wk2 and wk3; the halves alternate between rounds
    private void feistelRound(int wk0, int wk1, int wk2, int wk3) {
		// Each of the four half-rounds mixes one pair of state words with a subkey pair and XORs
		// the 64-bit result into the other pair. s0 and s1 carry the two words of that result.
		int s0, s1;

		// Words 2, 3 into words 0, 1
		s0 = state[2] ^ subkeys[wk0];
		// The second word also takes in s0, so the first substitution below already depends on
		// both input words and both subkey words.
		s1 = state[3] ^ subkeys[wk0+1] ^ s0;
		// Word substitution: each byte of s1 picks an entry from its own table (low byte from
		// sbox0, top byte from sbox3), and the four entries are XORed together.
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		// Java int addition wraps modulo 2^32, so overflow here is part of the mixing and needs no
		// handling.
		s0 += s1;							// Add
		// The second substitution works on the sum, so the bytes of both words now influence every
		// table index.
		s0 = sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
			^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255];
		// The adds alternate direction, s1 += s0 then s0 += s1, so each word is fed into the other
		// before the final substitution.
		s1 += s0;							// Add
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		// After the third substitution and this add, s0 and s1 are the final pair that gets XORed
		// into the other half.
		s0 += s1;							// Add
		// Only words 0 and 1 change, while words 2 and 3 still hold the function's inputs. Running
		// this half-round again with the same subkey pair therefore restores words 0 and 1, which
		// is what lets decryption reuse this method with the pairs reversed.
		state[0] = state[0] ^ s0;						// Xor state
		state[1] = state[1] ^ s1;

		// Words 0, 1 into words 2, 3
		s0 = state[0] ^ subkeys[wk1];
		// Same steps with the roles swapped: the freshly updated words 0 and 1 now feed the
		// function, keyed by the pair at wk1.
		s1 = state[1] ^ subkeys[wk1+1] ^ s0;
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		s0 += s1;							// Add
		s0 = sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
			^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255];
		s1 += s0;							// Add
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		s0 += s1;							// Add
		// Words 2 and 3 change here, and their new values are the input to the next half-round.
		state[2] = state[2] ^ s0;						// Xor state
		state[3] = state[3] ^ s1;

		// Words 2, 3 into words 0, 1
		s0 = state[2] ^ subkeys[wk2];
		// The third half-round has the same form as the first, keyed by wk2.
		s1 = state[3] ^ subkeys[wk2+1] ^ s0;
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		s0 += s1;							// Add
		s0 = sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
			^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255];
		s1 += s0;							// Add
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		s0 += s1;							// Add
		// Words 0 and 1 are updated for the second time in this call.
		state[0] = state[0] ^ s0;						// Xor state
		state[1] = state[1] ^ s1;

		// Words 0, 1 into words 2, 3
		s0 = state[0] ^ subkeys[wk3];
		// The fourth half-round ends with words 2 and 3 updated, so the next call again starts by
		// reading words 2 and 3.
		s1 = state[1] ^ subkeys[wk3+1] ^ s0;
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		s0 += s1;							// Add
		s0 = sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
			^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255];
		s1 += s0;							// Add
		s1 = sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
			^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];
		s0 += s1;							// Add
		// After each call, words 0 and 1 hold the value from the third half-round and words 2 and
		// 3 the value from the fourth.
		state[2] = state[2] ^ s0;						// Xor state
		state[3] = state[3] ^ s1;
	}

    // Expand 16-byte key into the 32 subkey words
    private void expandKey(byte[] key) {
        // Convert bytes to big-endian words
        int key0, key1, key2, key3;
        // Each byte is sign-extended when shifted, so the masks drop the extra high bits. For
        // example, key[1] = 0x80 shifts to 0xFF800000, and the mask leaves 0x00800000.
        key0 = ((key[0]<<24)&0xFF000000) | ((key[ 1]<<16)&0x00FF0000)
             | ((key[2]<<8)&0x0000FF00) | (key[ 3]&0x000000FF);

        // Bytes 4 to 7, most significant first.
        key1 = ((key[4]<<24)&0xFF000000) | ((key[ 5]<<16)&0x00FF0000)
             | ((key[6]<<8)&0x0000FF00) | (key[ 7]&0x000000FF);

        // Bytes 8 to 11 form key2, which is combined only with key0 in the s0 sums below.
        key2 = ((key[8]<<24)&0xFF000000) | ((key[ 9]<<16)&0x00FF0000)
             | ((key[10]<<8)&0x0000FF00) | (key[11]&0x000000FF);

        // Bytes 12 to 15. A key shorter than 16 bytes fails on one of these reads.
        key3 = ((key[12]<<24)&0xFF000000) | ((key[13]<<16)&0x00FF0000)
             | ((key[14]<<8)&0x0000FF00) | (key[15]&0x000000FF);

        // Initialize subkeys
        int s0=key0+key2-0x9E3779B9;
        // The first subkey word comes from key0 + key2 minus the pair's constant, the second from
        // key1 - key3 plus the same constant. All of it wraps modulo 2^32.
        int s1=key1-key3+0x9E3779B9;

        // Both words go through the same four-table substitution as feistelRound, giving the round
        // key pair at indexes 0 and 1.
        subkeys[0]=sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
                    ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255];

        // This is the subkey that feistelRound reads as subkeys[wk+1] when wk is 0.
        subkeys[1]=sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
                    ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255];

        // Odd rounds rotate key0:key1 right by one byte,
        // even rounds rotate key2:key3 left by one byte
        s0=(key0>>>8)|(key1<<24);
        // s0 holds the new key0 so that this line can still read the old key0. For example,
        // key0=0x11223344, key1=0x55667788 becomes key0=0x88112233, key1=0x44556677, a right
        // rotation of the 64-bit pair by one byte.
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        // Pair 2 and 3 uses the rotated key0:key1 and the next constant. Each pair has its own
        // constant.
        s0=key0+key2-0x3C6EF373;
        s1=key1-key3+0x3C6EF373;

        subkeys[2]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
                    ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[3]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        // key2:key3 rotates left by one byte. For example, key2=0x11223344, key3=0x55667788 become
        // 0x22334455 and 0x66778811.
        s0=(key2<<8)|(key3>>>24);
        // This reads the old key2, which is why the new key2 waits in s0 until the next line.
        key3=(key3<<8)|(key2>>>24);
        key2=s0;

        // From here the two rotations alternate before every pair: key0:key1 before pairs 1, 3, 5
        // and so on, key2:key3 before pairs 2, 4, 6 and so on.
        s0=key0+key2-0x78DDE6E6;
        s1=key1-key3+0x78DDE6E6;

        subkeys[4]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[5]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key0>>>8)|(key1<<24);
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        // Pair 6 and 7 follows the second right rotation of key0:key1.
        s0=key0+key2-0xF1BBCDCC;
        s1=key1-key3+0xF1BBCDCC;

        subkeys[6]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[7]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key2<<8)|(key3>>>24);
        key3=(key3<<8)|(key2>>>24);
        key2=s0;

        // Pair 8 and 9 follows the second left rotation of key2:key3.
        s0=key0+key2-0xE3779B99;
        s1=key1-key3+0xE3779B99;

        subkeys[8]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[9]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key0>>>8)|(key1<<24);
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        // Each constant is subtracted in s0 and added in s1, matching the first pair.
        s0=key0+key2-0xC6EF3733;
        s1=key1-key3+0xC6EF3733;

        subkeys[10]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[11]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key2<<8)|(key3>>>24);
        key3=(key3<<8)|(key2>>>24);
        key2=s0;

        s0=key0+key2-0x8DDE6E67;
        s1=key1-key3+0x8DDE6E67;

        subkeys[12]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[13]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key0>>>8)|(key1<<24);
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        s0=key0+key2-0x1BBCDCCF;
        s1=key1-key3+0x1BBCDCCF;

        subkeys[14]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[15]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key2<<8)|(key3>>>24);
        key3=(key3<<8)|(key2>>>24);
        key2=s0;

        // Pair 16 and 17 is the first pair used by the third feistelRound call in encryptBlock.
        s0=key0+key2-0x3779B99E;
        s1=key1-key3+0x3779B99E;

        subkeys[16]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[17]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key0>>>8)|(key1<<24);
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        s0=key0+key2-0x6EF3733C;
        s1=key1-key3+0x6EF3733C;

        subkeys[18]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[19]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key2<<8)|(key3>>>24);
        key3=(key3<<8)|(key2>>>24);
        key2=s0;

        // Pair 20 and 21 follows the fifth left rotation of key2:key3.
        s0=key0+key2-0xDDE6E678;
        s1=key1-key3+0xDDE6E678;

        subkeys[20]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[21]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key0>>>8)|(key1<<24);
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        s0=key0+key2-0xBBCDCCF1;
        s1=key1-key3+0xBBCDCCF1;

        subkeys[22]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[23]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key2<<8)|(key3>>>24);
        key3=(key3<<8)|(key2>>>24);
        key2=s0;

        s0=key0+key2-0x779B99E3;
        s1=key1-key3+0x779B99E3;

        subkeys[24]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[25]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key0>>>8)|(key1<<24);
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        // Pair 26 and 27 follows the seventh right rotation of key0:key1.
        s0=key0+key2-0xEF3733C6;
        s1=key1-key3+0xEF3733C6;

        subkeys[26]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[27]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        s0=(key2<<8)|(key3>>>24);
        key3=(key3<<8)|(key2>>>24);
        key2=s0;

        s0=key0+key2-0xDE6E678D;
        s1=key1-key3+0xDE6E678D;

        subkeys[28]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        subkeys[29]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);

        // This is the eighth right rotation of key0:key1. After a full 64-bit turn it equals the
        // original key0:key1 again, while key2:key3 stays rotated left by 56 bits from its start.
        s0=(key0>>>8)|(key1<<24);
        key1=(key0<<24)|(key1>>>8);
        key0=s0;

        s0=key0+key2-0xBCDCCF1B;
        s1=key1-key3+0xBCDCCF1B;

        subkeys[30]=(sbox0[(s0<<0)&255] ^ sbox1[(s0>>>8)&255]
            ^ sbox2[(s0>>>16)&255] ^ sbox3[(s0>>>24)&255]);

        // subkeys[31] completes the 16 pairs that feistelRound indexes as wk and wk+1, with wk
        // even from 0 to 30.
        subkeys[31]=(sbox0[(s1<<0)&255] ^ sbox1[(s1>>>8)&255]
            ^ sbox2[(s1>>>16)&255] ^ sbox3[(s1>>>24)&255]);
    }

    // Decrypt one 16-byte block from buffer at src_ofs into buffer2 at dest_ofs
    void decryptBlock(byte[] buffer, int src_ofs, byte[] buffer2, int dest_ofs) {
        // Load the block into the state words
        state[0]=((buffer[1+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[2+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[3+src_ofs-1]<<8)&0x0000FF00) | (buffer[4+src_ofs-1]&0x000000FF);
        // Same packing as expandKey. Masking a 24-bit left shift with 0xFFFFFFFF keeps every bit,
        // because the shift alone already pushes the sign-extension bits out.
        state[1]=((buffer[5+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[6+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[7+src_ofs-1]<<8)&0x0000FF00) | (buffer[8+src_ofs-1]&0x000000FF);
        state[2]=((buffer[9+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[10+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[11+src_ofs-1]<<8)&0x0000FF00) | (buffer[12+src_ofs-1]&0x000000FF);
        // The 1+...-1 offsets cancel, so this reads buffer[src_ofs] through buffer[src_ofs+15],
        // and 16 bytes must exist there.
        state[3]=((buffer[13+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[14+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[15+src_ofs-1]<<8)&0x0000FF00) | (buffer[16+src_ofs-1]&0x000000FF);

        // Perform the rounds on the state, using the subkeys in reverse order
        feistelRound(30, 28, 26, 24);
        // Subkey pairs run from 30 down to 0, the reverse of encryptBlock. Each half-round only
        // XORs into one pair of words, so repeating the encryption's half-rounds in reverse order
        // with the same keys undoes them.
        feistelRound(22, 20, 18, 16);
        feistelRound(14, 12, 10, 8);
        feistelRound(6, 4, 2, 0);

        // Write the state words (halves swapped) to the output buffer
        buffer2[dest_ofs] = (byte)(state[2]>>>24);
        // All 16 input bytes are in state before the first output byte is written, so buffer2 may
        // be the same array and range as buffer.
        buffer2[dest_ofs+1] = (byte)(state[2]>>>16);
        buffer2[dest_ofs+2] = (byte)(state[2]>>>8);
        buffer2[dest_ofs+3] = (byte)(state[2]);
        buffer2[dest_ofs+4] = (byte)(state[3]>>>24);
        buffer2[dest_ofs+5] = (byte)(state[3]>>>16);
        buffer2[dest_ofs+6] = (byte)(state[3]>>>8);
        buffer2[dest_ofs+7] = (byte)(state[3]);
        // With this swap, the words that decryption loads as state[2] and state[3] are the ones
        // encryption's last half-round read. The first decrypting half-round therefore XORs that
        // same value back.
        buffer2[dest_ofs+8] = (byte)(state[0]>>>24);
        buffer2[dest_ofs+9] = (byte)(state[0]>>>16);
        buffer2[dest_ofs+10] = (byte)(state[0]>>>8);
        buffer2[dest_ofs+11] = (byte)(state[0]);
        buffer2[dest_ofs+12] = (byte)(state[1]>>>24);
        buffer2[dest_ofs+13] = (byte)(state[1]>>>16);
        buffer2[dest_ofs+14] = (byte)(state[1]>>>8);
        buffer2[dest_ofs+15] = (byte)(state[1]);
    }

    // Decrypt in CBC mode and strip the padding
    byte[] cbcDecryptUnpad(byte[] input) {
        // Ciphertext must be a non-zero multiple of 16 bytes, since cbcEncrypt always emits at
        // least one block. For example, 0 or 15 bytes are rejected here.
        if (input.length == 0 || (input.length % BLOCK_SIZE) != 0) {
            throw new IllegalArgumentException("Invalid ciphertext length");
        }
        // Unsigned shift by 4 divides by 16. For example, 48 bytes give 3 blocks.
        int iBlocks = input.length >>> 4;
        // Sized for the whole ciphertext, padding included; a trimmed copy is returned at the end.
        byte[] result = new byte[input.length];
        
        // Cbc decrypt first block based on IV
        decryptBlock(input, 0, result, 0);

        // Xor with IV to reveal plaintext
        int ivI = BLOCK_SIZE;
        // The first plaintext block is its decrypted value XORed with the 16 IV bytes. An IV
        // shorter than 16 bytes throws here.
        while (--ivI >= 0) {
        	result[ivI] ^= iv[ivI];
        }
        
        // Cbc decrypt other blocks based on last block
        for (int blocksDone = 1; blocksDone < iBlocks; ++blocksDone) {
            // Byte offset of this block. For example, block 2 starts at 32.
            int pos = blocksDone << 4;
            // Decrypting from input rather than in place keeps the previous ciphertext block
            // intact in input for the XOR that follows.
            decryptBlock(input, pos, result, pos);
            // Unrolled XOR: byte pos+15-j takes input[pos-1-j], so each byte of this block is
            // XORed with the matching byte of the previous ciphertext block at pos-16.
            result[pos + 16 - 1] ^= input[pos - 1];
            result[pos + 16 - 2] ^= input[pos - 1 - 1];
            result[pos + 16 - 3] ^= input[pos - 1 - 2];
            result[pos + 16 - 4] ^= input[pos - 1 - 3];
            result[pos + 16 - 5] ^= input[pos - 1 - 4];
            result[pos + 16 - 6] ^= input[pos - 1 - 5];
            result[pos + 16 - 7] ^= input[pos - 1 - 6];
            result[pos + 16 - 8] ^= input[pos - 1 - 7];
            result[pos + 16 - 9] ^= input[pos - 1 - 8];
            result[pos + 16 - 10] ^= input[pos - 1 - 9];
            result[pos + 16 - 11] ^= input[pos - 1 - 10];
            result[pos + 16 - 12] ^= input[pos - 1 - 11];
            result[pos + 16 - 13] ^= input[pos - 1 - 12];
            result[pos + 16 - 14] ^= input[pos - 1 - 13];
            result[pos + 16 - 15] ^= input[pos - 1 - 14];
            result[pos + 16 - 16] ^= input[pos - 1 - 15];
        }
        
        // number of padding bytes is returned in the last byte of the decrypted data
        int padLen = 0xFF & result[result.length-1];
        // The pad length comes from the last byte alone, read as 0 to 255 through the 0xFF mask,
        // and must be 1 to 16. For example, a final 0x05 on a 32-byte result keeps 27 bytes, while
        // 0x00 or 0x11 throws.
        if (padLen < 1 || padLen > BLOCK_SIZE || padLen > result.length) {
            throw new IllegalArgumentException("Invalid padding");
        }
        // Keeps the leading bytes and drops padLen bytes from the end.
        byte[] result_trimmed = new byte[result.length - padLen];
        System.arraycopy(result, 0, result_trimmed, 0, result_trimmed.length);
        return result_trimmed;
    }

    // Encrypt one 16-byte block from buffer at src_ofs into buffer2 at dest_ofs
    void encryptBlock(byte[] buffer, int src_ofs, byte[] buffer2, int dest_ofs) {
        // Load the block into the state words
        state[0]=((buffer[1+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[2+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[3+src_ofs-1]<<8)&0x0000FF00) | (buffer[4+src_ofs-1]&0x000000FF);
        // Loads exactly as decryptBlock does, so a block encrypted here and given to decryptBlock
        // with the same key returns the same 16 bytes.
        state[1]=((buffer[5+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[6+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[7+src_ofs-1]<<8)&0x0000FF00) | (buffer[8+src_ofs-1]&0x000000FF);
        state[2]=((buffer[9+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[10+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[11+src_ofs-1]<<8)&0x0000FF00) | (buffer[12+src_ofs-1]&0x000000FF);
        state[3]=((buffer[13+src_ofs-1]<<24)&0xFFFFFFFF) | ((buffer[14+src_ofs-1]<<16)&0x00FF0000)
            | ((buffer[15+src_ofs-1]<<8)&0x0000FF00) | (buffer[16+src_ofs-1]&0x000000FF);

        // Perform the rounds on the state, using the subkeys in order
        feistelRound(0, 2, 4, 6);
        // Subkey pairs 0 to 30 in ascending order: two words per half-round, four half-rounds per
        // call, 32 words in all.
        feistelRound(8, 10, 12, 14);
        feistelRound(16, 18, 20, 22);
        feistelRound(24, 26, 28, 30);

        // Write the state words (halves swapped) to the output buffer
        buffer2[dest_ofs] = (byte)(state[2]>>>24);
        // Same swapped write order as decryptBlock, which that method's inversion relies on.
        buffer2[dest_ofs+1] = (byte)(state[2]>>>16);
        buffer2[dest_ofs+2] = (byte)(state[2]>>>8);
        buffer2[dest_ofs+3] = (byte)(state[2]);
        buffer2[dest_ofs+4] = (byte)(state[3]>>>24);
        buffer2[dest_ofs+5] = (byte)(state[3]>>>16);
        buffer2[dest_ofs+6] = (byte)(state[3]>>>8);
        buffer2[dest_ofs+7] = (byte)(state[3]);
        buffer2[dest_ofs+8] = (byte)(state[0]>>>24);
        buffer2[dest_ofs+9] = (byte)(state[0]>>>16);
        buffer2[dest_ofs+10] = (byte)(state[0]>>>8);
        buffer2[dest_ofs+11] = (byte)(state[0]);
        buffer2[dest_ofs+12] = (byte)(state[1]>>>24);
        buffer2[dest_ofs+13] = (byte)(state[1]>>>16);
        buffer2[dest_ofs+14] = (byte)(state[1]>>>8);
        buffer2[dest_ofs+15] = (byte)(state[1]);
    }

    // Encrypt input[start..end) in CBC mode, always appending padding
    byte[] cbcEncrypt(byte[] input, int start, int end) {
    	// The range must satisfy 0 <= start <= end <= input.length. The copy below reads
    	// input[start..end).
    	int length = end - start;
    	
    	// figure out the number of full blocks in the data
    	int num_blocks_0 = length >>> 4;
    	// Byte offset where the last block starts. For example, length 20 gives 1 whole block and
    	// offset 16.
    	int nb0_byte_end = num_blocks_0 * 16;
    	// now we add one more block for the padding
    	int num_blocks = 1 + num_blocks_0;
    	// Always one block more than the whole blocks of data, so the output is at least 16 bytes.
    	// Length 20 gives 32, length 32 gives 48, and length 0 gives 16.
    	int totallen = num_blocks * 16;
    	
    	// copy data into temp buffer
        byte[] tmp_buffer = new byte[totallen];
        // A separate output buffer lets the chaining loop read each finished ciphertext block
        // while tmp_buffer still holds the plaintext yet to encrypt.
        byte[] tmp_buffer_out = new byte[totallen];
        // Only length bytes are copied, and the rest of tmp_buffer is filled with padding next.
        System.arraycopy(input, start, tmp_buffer, 0, length);
        // fill in padding bytes, each holding the padding length
        byte pad_val = (byte) (totallen - length);
        // The pad value is 1 to 16. Length 20 leaves 12 bytes, each set to 12, and a multiple of
        // 16 adds a whole block of 16s. cbcDecryptUnpad reads this count back from the last byte.
        for (int i = length; i < totallen; i++) {
        	tmp_buffer[i] = pad_val;
        }
        
        // Xor with IV to start
        int ivI = BLOCK_SIZE;
        // XORing the IV into plaintext block 0 before encryption is the CBC step for the first
        // block.
        while (--ivI >= 0) {
        	tmp_buffer[ivI] ^= iv[ivI];
        }
	  		
		// Cbc encrypt all blocks except last, chaining each into the next
        for (int blocksDone = 0; blocksDone < num_blocks - 1; ++blocksDone) {
            // The loop runs num_blocks - 1 times and stops before the last block. Each pass
            // encrypts block k and XORs its ciphertext into plaintext block k+1, which always
            // exists because of the extra padding block.
            int pos = blocksDone << 4;
            // encrypt to temp_output first
            encryptBlock(tmp_buffer, pos, tmp_buffer_out, pos);
            // Unrolled XOR of the 16 ciphertext bytes just written into the next plaintext block,
            // so that block is later encrypted as its plaintext XOR the previous ciphertext.
            tmp_buffer[pos + 16 + 0] ^= tmp_buffer_out[pos + 0];
            tmp_buffer[pos + 16 + 1] ^= tmp_buffer_out[pos + 1];
            tmp_buffer[pos + 16 + 2] ^= tmp_buffer_out[pos + 2];
            tmp_buffer[pos + 16 + 3] ^= tmp_buffer_out[pos + 3];
            tmp_buffer[pos + 16 + 4] ^= tmp_buffer_out[pos + 4];
            tmp_buffer[pos + 16 + 5] ^= tmp_buffer_out[pos + 5];
            tmp_buffer[pos + 16 + 6] ^= tmp_buffer_out[pos + 6];
            tmp_buffer[pos + 16 + 7] ^= tmp_buffer_out[pos + 7];
            tmp_buffer[pos + 16 + 8] ^= tmp_buffer_out[pos + 8];
            tmp_buffer[pos + 16 + 9] ^= tmp_buffer_out[pos + 9];
            tmp_buffer[pos + 16 + 10] ^= tmp_buffer_out[pos + 10];
            tmp_buffer[pos + 16 + 11] ^= tmp_buffer_out[pos + 11];
            tmp_buffer[pos + 16 + 12] ^= tmp_buffer_out[pos + 12];
            tmp_buffer[pos + 16 + 13] ^= tmp_buffer_out[pos + 13];
            tmp_buffer[pos + 16 + 14] ^= tmp_buffer_out[pos + 14];
            tmp_buffer[pos + 16 + 15] ^= tmp_buffer_out[pos + 15];
        }
        
        // encrypt the last block, which holds the padding
        encryptBlock(tmp_buffer, nb0_byte_end, tmp_buffer_out, nb0_byte_end);
        // The last block was already XORed with the previous ciphertext, or with the IV when it is
        // the only block, before the encryption just above. The output holds totallen bytes and
        // does not include the IV.
        return tmp_buffer_out;
    }

    /**
     * Pads and encrypts the whole array. The output length is input.length rounded down to a
     * multiple of 16 plus 16, so 5 bytes give 16 and 16 bytes give 32.
     */
    byte[] cbcEncryptPad(byte[] input) {
        return cbcEncrypt(input, 0, input.length);
    }

    // Encrypt with padding, then drop the last block
    byte[] cbcEncryptNoPad(byte[] input) {
        // cbcEncrypt always adds a final block, so this output is 16 bytes longer than the whole
        // blocks of input.
        byte[] out = cbcEncryptPad(input);
        // The last 16 bytes are dropped. When input.length is a multiple of 16 they are the
        // padding block alone, and what is left is the CBC ciphertext of the input. Otherwise the
        // final partial input bytes go with them, and empty input gives an empty array.
        byte[] out_nopad = new byte[out.length - 16];
        System.arraycopy(out, 0, out_nopad, 0, out_nopad.length);
        return out_nopad;        
    }

    // Decrypt entire message in CBC mode, without removing padding
    byte[] cbcDecrypt(byte[] input) {

        // Simply decrypt each block consecutively
        int iBlocks = input.length >>> 4;
        // The result has the input's length. Bytes after the last whole 16-byte block stay zero,
        // and input shorter than 16 bytes throws ArrayIndexOutOfBoundsException in decryptBlock.
        byte[] result = new byte[input.length];
                
        // Cbc decrypt first block based on IV
        decryptBlock(input, 0, result, 0);
        // Xor with IV to reveal plaintext
        int ivI = BLOCK_SIZE;
        // Same IV step as cbcDecryptUnpad: block 0 is XORed with the first 16 IV bytes.
        while (--ivI >= 0) {
        	result[ivI] ^= iv[ivI];
        }
        
        // Cbc decrypt other blocks based on last block
        for (int blocksDone = 1; blocksDone < iBlocks; ++blocksDone) {
            int pos = blocksDone << 4;
            // Each block is decrypted from input, then XORed below with the previous ciphertext
            // block at pos-16, exactly as in cbcDecryptUnpad.
            decryptBlock(input, pos, result, pos);
            result[pos + 16 - 1] ^= input[pos - 1];
            result[pos + 16 - 2] ^= input[pos - 1 - 1];
            result[pos + 16 - 3] ^= input[pos - 1 - 2];
            result[pos + 16 - 4] ^= input[pos - 1 - 3];
            result[pos + 16 - 5] ^= input[pos - 1 - 4];
            result[pos + 16 - 6] ^= input[pos - 1 - 5];
            result[pos + 16 - 7] ^= input[pos - 1 - 6];
            result[pos + 16 - 8] ^= input[pos - 1 - 7];
            result[pos + 16 - 9] ^= input[pos - 1 - 8];
            result[pos + 16 - 10] ^= input[pos - 1 - 9];
            result[pos + 16 - 11] ^= input[pos - 1 - 10];
            result[pos + 16 - 12] ^= input[pos - 1 - 11];
            result[pos + 16 - 13] ^= input[pos - 1 - 12];
            result[pos + 16 - 14] ^= input[pos - 1 - 13];
            result[pos + 16 - 15] ^= input[pos - 1 - 14];
            result[pos + 16 - 16] ^= input[pos - 1 - 15];
        }

        // The padding bytes stay at the end of the returned array. cbcDecryptUnpad is the variant
        // that checks the pad count and strips them.
        return result;
    }
}
