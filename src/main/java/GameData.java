/*
 * Holds the game's shared static state: system fonts, a clock-seeded random source, localized text
 * tables, sound resource descriptors and a fixed-layout byte buffer saved as one record in the
 * device record store. The static initializer computes the buffer's field offsets, and saveData
 * stays null until loadSave allocates it and fills it from the store or from defaults. Values of
 * more than one byte are stored big-endian through writeInt and readInt, and recordRank keeps a
 * three-entry ascending table per track inside the buffer. writeSave persists the whole buffer,
 * while loadData fetches binary resources and can copy them into a record store of their own so
 * later calls read from there.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class GameData
{
	public static Font smallFont;
	public static Font largeFont;
	public static Random random;	
	/**
	 * Offsets into saveData, set in the static initializer: six flag bytes from 0, then one byte
	 * each for race, track, page, sound, vibration and language at 6 to 11, and the score table
	 * from 12.
	 */
	public static short flagOffset;
	public static short raceOffset;
	public static short trackOffset;
	public static short pageOffset;
	public static short soundOffset;
	public static short vibrationOffset;
	public static short languageOffset;
	public static short tableOffset;	
	public static short saveSize;
	public static byte[] saveData;
	public static final String[] imageNames;
	public static final String[] languageNames;
	/**
	 * Each localized array has five entries, indexed by language in the same order as
	 * languageNames.
	 */
	public static final String[] stopLabels;
	public static final String[] startLabels;
	public static final String[][] menuItems;
	public static final String[] trackNames;
	/**
	 * Three-level tables are indexed [language][message][line]; each message is split into display
	 * lines, some padded with empty strings.
	 */
	public static final String[][][] rankMessages;
	public static final String[][][] driveMessages;
	public static final String[][][] adviceMessages;
	public static final String[][] cupHints;
	public static final String[][] cupHintsPlural;
	public static final String[][] congratsMessages;
	public static final String[][] rankLabels;
	public static final String[][][] raceTips;
	public static final String[] quitPrompt;
	public static final String[] quitSuffix;
	public static final String[] pauseLabels;
	public static final String[] pressPrefix;
	public static final String[] yesLabels;
	public static final String[] noLabels;
	public static final String[] upLabels;
	public static final String[] downLabels;
	public static final String[] leftLabels;
	public static final String[] rightLabels;
	public static final String[] fireLabels;
	public static final String[] memoryWarnings;	
	public static int[] helpLineEnds;
	public static String helpText;
	public static final String[] midiUnlock;		
	public static final String[] midiStart;
	public static final String[] midiFinish;
	public static final String[] midiWin;
	public static final String[] midiLose;
	public static final String[] midiTheme;	
	public static final String[] soundMud;
	public static final String[] soundWater;

	public static int randomInt()
	{
		// Masking off the top eight bits keeps the result non-negative, in the range 0 to
		// 16777215, whatever sign nextInt returns.
		return random.nextInt() & 0x00FFFFFF;
	}

	/**
	 * Stores value big-endian in four bytes from offset, so 0x01020304 becomes 01 02 03 04; the
	 * buffer must have room up to offset + 3.
	 */
	public static void writeInt(int value, byte[] buffer, int offset)
	{
		buffer[offset++] = (byte)((value & 0xFF000000) >> 24);
		buffer[offset++] = (byte)((value & 0x00FF0000) >> 16);
		buffer[offset++] = (byte)((value & 0x0000FF00) >> 8);
		buffer[offset++] = (byte)(value & 0x000000FF);
	}

	public static int readInt(byte[] buffer, int offset)
	{
		// Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend
		// over the higher bits, reversing writeInt exactly.
		return buffer[offset + 3] & 0x000000FF | 
			(buffer[offset + 2] & 0x000000FF) << 8 | 
			(buffer[offset + 1] & 0x000000FF) << 16 | 
			(buffer[offset] & 0x000000FF) << 24;
	}

	/**
	 * Only the six flags and the language byte are reset; the other settings and the score table
	 * keep whatever the buffer already held, which is zero for a newly allocated buffer.
	 */
	public static void resetDefaults()
	{
		// With flags 0 to 3 at 1 and 4 to 5 at 0, isLocked reports indices 4 and 5 as locked.
		saveData[flagOffset + 0] = 1;
		saveData[flagOffset + 1] = 1;
		saveData[flagOffset + 2] = 1;
		saveData[flagOffset + 3] = 1;
		saveData[flagOffset + 4] = 0;
		saveData[flagOffset + 5] = 0;
		saveData[languageOffset] = 0;
	}

	public static short readShort(byte[] buffer, int offset)
	{
		// The cast back to short restores the sign, so the bytes FF FE read as -2.
		return (short)(buffer[offset + 1] & 0x000000FF | 
				(buffer[offset] & 0x000000FF) << 8);
	}

	public static void loadSave()
	{
		RecordStore store = null;
		try
		{
			// Allocated only once, so a later reload overwrites the existing buffer in place.
			if(saveData == null) saveData = new byte[saveSize];

			// Passing true creates the store if it does not exist, so a first run reaches the
			// empty-store branch instead of an exception.
			store = RecordStore.openRecordStore("EdgeRally records", true);

			if(store.getNumRecords() == 0)
			{
				resetDefaults();
			}
			else
			{
				byte[] record;

				// Only record 1 is read, and only when its length equals saveSize; a record of any
				// other length is ignored and the buffer keeps its current contents.
				if((record = store.getRecord(1)) != null && 
					record.length == saveData.length)
				{
					for(int i = 0; i < saveData.length; ++i)
					{
						saveData[i] = record[i];
					}
				}
			}
		}
		catch(RecordStoreException e)
		{
			// Without a save, the game starts from the defaults.
			resetDefaults();
		}
		finally
		{
			// Runs on every path, including after an exception, so the store is closed either way.
			closeStore(store);
		}
	}

	/**
	 * Accepts null so callers can pass a store whose open failed; errors while closing are
	 * swallowed.
	 */
	public static void closeStore(RecordStore store)
	{
		try
		{
			if(store != null) store.closeRecordStore();
		}
		catch(RecordStoreException e) {}
	}

	/**
	 * Returns false whenever deletion throws, which includes the store not existing yet, as on a
	 * first save.
	 */
	public static boolean deleteStore()
	{
		try
		{
			RecordStore.deleteRecordStore("EdgeRally records");
			return true;
		}
		catch(RecordStoreException e) {}

		return false;
	}

	public static void writeSave()
	{
		// Deleting first means the reopened store is normally empty and addRecord creates record
		// 1, the ID loadSave reads; setRecord covers the case where deletion failed and the old
		// record remains.
		deleteStore();

		RecordStore store = null;
		try
		{
			if((store = RecordStore.openRecordStore("EdgeRally records", true)).getNumRecords() == 0)
			{
				store.addRecord(saveData, 0, saveData.length);
			}
			else
			{
				store.setRecord(1, saveData, 0, saveData.length);
			}
		}
		catch(RecordStoreFullException e) {}
		catch(RecordStoreException e) {}
		finally
		{
			closeStore(store);
		}
	}

	public static void setSaveByte(int value, int offset)
	{
		// Only the low eight bits of value are kept.
		saveData[offset] = (byte)value;
	}

	public static byte getSaveByte(int offset)
	{
		return saveData[offset];
	}

	public static void writeSaveInt(int value, int offset)
	{
		writeInt(value, saveData, offset);
	}

	public static int readSaveInt(int offset)
	{
		return readInt(saveData, offset);
	}

	// Inserts value into the sorted top three of the current row; returns its place, or 3 if it did not place
	public static int recordRank(int value)
	{
		// Scans from the best slot for the first that is empty (zero) or holds a larger value, so
		// lower values rank higher and a tie goes after the existing entry.
		int i = 0;
		int entry;

		while(i < 3 && 
			(entry = getTableEntry(i, getSaveByte(trackOffset))) != 0 && entry <= value)
		{
			++i;
		}

		// Shifts slots i to 1 down by one, working upward from the bottom so nothing is
		// overwritten before it is copied; the old third entry is dropped. Example: row [50, 70,
		// 90] with value 60 gives i = 1, slot 2 takes 70, then slot 1 takes 60, leaving [50, 60,
		// 70].
		for(int j = 1; j >= i; --j)
		{
			// Shift binds looser than addition, so this is (row * 3 + j + 1) * 4 bytes past
			// tableOffset, the position of slot j + 1.
			int k = tableOffset + (getSaveByte(trackOffset) * 3 + j + 1 << 2);

			writeSaveInt(getTableEntry(j, getSaveByte(trackOffset)), k);
		}

		// When i is 3 the value is larger than all three entries, so nothing is written and 3 is
		// returned.
		if(i < 3)
		{
			writeSaveInt(value,
					tableOffset + (getSaveByte(trackOffset) * 3 + i << 2));
		}
		return i;
	}

	/**
	 * Each row is three consecutive ints, slot 0 holding the lowest value; row and slot are not
	 * range-checked against the table.
	 */
	public static int getTableEntry(int slot, int row)
	{
		return readSaveInt(tableOffset + (row * 3 + slot << 2));
	}

	/**
	 * A flag byte of zero means locked; any other value means unlocked.
	 */
	public static boolean isLocked(int index)
	{
		return getSaveByte(flagOffset + index) == 0;
	}

	/**
	 * With cached false the bytes are read from the resource "/o" at the resource index of name.
	 * With cached true a record store named after the resource is used: on first use the bytes are
	 * read from name plus ".bin" and added as its record, and later calls return record 1 from the
	 * store.
	 */
	public static byte[] loadData(String name, boolean cached)
	{
		byte[] data = null;
		RecordStore store = null;
		try
		{
			if(!cached)
			{
				data = RallyCanvas.readResourceBytes("/o", 
					RallyCanvas.indexOfResource(name), cached);
			}
			else
			{
				if((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 
					0)
				{
					data = RallyCanvas.readResourceBytes(name + ".bin", 
						RallyCanvas.indexOfResource(name), cached);

					
					// If adding the record fails, data has already been read, so the bytes are
					// still returned and only the stored copy is missing.
					store.addRecord(data, 0, 
						data.length);
				}
				else
				{

					data = store.getRecord(1);
				}
			}
		}
		catch(RecordStoreException e) {}
		finally
		{
			closeStore(store);
		}

		// Null if a record store error happened before any bytes were read.
		return data;
	}

	static
	{
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Seeded from the clock, so each run produces a different sequence.
		random = new Random(System.currentTimeMillis());
		// Each offset builds on the previous one, so inserting a field here moves every later
		// offset and changes saveSize, and records saved with the old layout then fail the length
		// check in loadSave.
		flagOffset = 0;
		raceOffset = (short)(flagOffset + 6);
		trackOffset = (short)(raceOffset + 1);
		pageOffset = (short)(trackOffset + 1);
		soundOffset = (short)(pageOffset + 1);
		vibrationOffset = (short)(soundOffset + 1);
		languageOffset = (short)(vibrationOffset + 1);
		tableOffset = (short)(languageOffset + 1);
		// The table takes 48 * 3 = 144 bytes, 36 ints or 12 rows of three, giving a total record
		// of 12 + 144 = 156 bytes.
		saveSize = (short)(tableOffset + 48 * 3);
		imageNames = new String[] { "race1", "race2", "race3", 
			null, null, null, null, 
			"Cockpit_hands01", null, null, 
			"Cockpit_cleaner01", "Menu08", "Casque", 
			"Menu06", "Menu07", "terre_eau", 
			"terre_boue", "terre", "ice_eau", 
			"ice_boue", "ice", "Back3_1", 
			"Back2_1", "Back1_1", "Cockpit_left01", 
			null, null, "Cockpit_down01", 
			null, null, null, 
			"Java", "Lauriers", null, 
			null, null, null, 
			"Cockpit_up01", "RockOut03", "RockOut02", 
			"RockOut01", "GrassOut02", "GrassOut01",
			null, null, null, 
			null, null, null };
		languageNames = new String[] { "English", "Français", "Deutsch", 
			"Italiano", "Español" };
		stopLabels = new String[] { "to stop", "pour éteindre", "zum Stoppen", 
			"per interrompere", "para parar" };
		startLabels = new String[] { "to start", "pour activer", "zum Starten", 
			"per avviare", "para iniciar" };
		menuItems = new String[][] { { "Play", "High scores", "Help", 
					"Language", "CreditZ", "Sound", 
					"Vibrator", "Quit" }, 
			{ "Jouer", "High scores", "Aide", 
				"Langue", "CreditZ", "Son", 
				"Vibreur", "Quitter" }, 
			{ "Spielen", "High scores", "Hilfe", 
				"Sprache", "CreditZ", "Sound",
				"Vibrator", "Beenden" }, 
			{ "Gioca", "High scores", "Aiuto", 
				"Lingua", "Crediti", "Audio", 
				"Vibratore", "Esci" }, 
			{ "Jugar", "High scores", "Ayuda", 
				"Idioma", "Créditos", "Sonido", 
				"Vibrador", "Abandonar" } };
		trackNames = new String[] { "Jungle 1", "Jungle 2", "Dryland 1", 
			"Dryland 2", "Iceland 1", "Iceland 2" };
		rankMessages = new String[][][] { { { "Many envy", "your mastery.", "" }, 
				{ "Welcome among", "the best.", "" }, 
				{ "Nothing can", "stop you.", "" } }, 
			{ { "Ta maîtrise fait", "bien des jaloux.", "" }, 
				{ "Bienvenue parmi", "les meilleurs.", "" }, 
				{ "Rien ne peut", "t'arrêter.", "" } }, 
			{ { "Viele beneiden", "Sie um Ihr Können.", "" }, 
				{ "Willkommen unter", "den Besten.", "" }, 
				{ "Nichts kann", "Sie aufhalten.", "" } }, 
			{ { "Sono in tanti a", "invidiare le", "tue capacità." }, 
				{ "Benvenuto tra", "i migliori.", "" }, 
				{ "Nulla può", "fermarti.", "" } }, 
			{ { "Muchos tienen", "envidia de", "tu maestría." }, 
				{ "Bienvenido entre", "los mejores.", "" }, 
				{ "Nada puede", "pararte.", "" } } };
		driveMessages = new String[][][] { { { "You know you", "can do better." }, 
				{ "Better stay clear", "of the mud and ice" }, 
				{ "Race on, improve", "your driving." } }, 
			{ { "Tu sais que tu", "peux mieux faire." }, 
				{ "Mieux vaut éviter", "la boue et la glace" }, 
				{ "Fonce et améliore", "ta conduite." } }, 
			{ { "Sie wissen,dass", "Sie es besser können." }, 
				{ "Halten Sie sich", "besser von Schlamm", "und Eis fern" }, 
				{ "Legen Sie los,", "verbessern Sie Ihre", "Fahrkünste." } }, 
			{ { "Sai bene di essere", "migliore degli altri." }, 
				{ "Farai meglio a", "stare alla larga da", "fango e ghiaccio" }, 
				{ "Parti, migliora le", "tue capacità di guida." } }, 
			{ { "Sabes que puedes", "hacerlo mejor." }, 
				{ "Es mejor que te", "mantengas alejado", "del lodo y del hielo" }, 
				{ "Empieza la carrera,", "mejora tu conducción." } } };
		adviceMessages = new String[][][] { { { "Keep your eyes", "on the road." }, 
				{ "Hold the wheel", "more tightly." }, 
				{ "Never give up", "and stay focused." } }, 
			{ { "Garde les yeux", "fixés sur la route." }, 
				{ "Tiens mieux", "ton volant." }, 
				{ "Tiens-bon et", "reste concentré." } }, 
			{ { "Gucken Sie", "auf die Straße." }, 
				{ "Halten Sie das", "Steuer fester." }, 
				{ "Geben Sie nie auf,", "und verfolgen", "Sie Ihr Ziel." } }, 
			{ { "Tieni d'occhio", "il percorso." }, 
				{ "Tieni forte", "il timone." }, 
				{ "Non ti arrendere e", "segui la tua meta." } }, 
			{ { "Mantén tus ojos", "en la carretera." }, 
				{ "Sujeta el volante", "con más fuerza." }, 
				{ "Nunca abandones", "y concéntrate." } } };
		cupHints = new String[][] { { "Gold Cup left", "to unlock Iceland!", "" }, 
			{ "coupe à", "débloquer pour", "accéder à Iceland!" }, 
			{ "Goldpokal fehlen,", "um Island", "zu befreien!" }, 
			{ "Mancano x", "coppa d'oro per", "liberare l'Islanda!" }, 
			{ "Copa de Oro", "para abrir Iceland!", "" } };
		cupHintsPlural = new String[][] { { "Gold Cups left", "to unlock Iceland!", "" }, 
			{ "coupes à", "débloquer pour", "accéder à Iceland!" }, 
			{ "Goldpokale fehlen,", "um Island", "zu befreien!" }, 
			{ "Mancano x", "coppe d'oro per", "liberare l'Islanda!" }, 
			{ "Copas de Oro", "para abrir Iceland!", "" } };
		congratsMessages = new String[][] { { "Congratulations!", "Iceland unlocked...", "" }, 
			{ "Bravo !", "Iceland est débloqué.", "" }, 
			{ "Glückwunsch!Island", " wurde befreit...", "" }, 
			{ "Complimenti!", "...", "" }, 
			{ "¡Felicidades! Iceland abierto...", "", "" } };
		rankLabels = new String[][] { { "RANK:", "TRY IT!", "UNLOCK" }, 
			{ "CLASSEMENT:", "ESSAIE-LE!", "A DEBLOQUER" }, 
			{ "RANG:", "SPIELEN SIE ES!", "BEFREIEN" }, 
			{ "POSTO:", "PROVACI!", "LIBERARE" }, 
			{ "RANGO:", "¡INTÉNTALO!", "ABIERTO" } };
		raceTips = new String[][][] {
			{ { "Keep away from", "the dark mud!" }, 
				{ "Try to stay", "inside the bends." }, 
				{ "Beware of water,", "or you'll slip..." }, 
				{ "Three penalties,", "and you're out!" }, 
				{ "Move from here!", "We're too slow." }, 
				{ "Bad weather :", "less grip." }, 
				{ "Damn sun!", "" }, 
				{ "Welcome to", "Edge Rally! ;=)" }, { "", "......" } }, 
			{ { "Ne roule pas", "sur la boue." }, 
				{ "Evite de sortir", "des virages." }, 
				{ "L'eau risque de", "te faire déraper..." }, 
				{ "Trois erreurs, et", "tu as perdu!" }, 
				{ "Ne reste pas ici!", "Nous allons", "trop lentement." }, 
				{ "Mauvais temps :", "moins d'adhérence." }, 
				{ "Fichu soleil !", "" }, 
				{ "Bienvenue à", "Edge Rally! ;=)" }, { "", "......" } }, 
			{ { "Halten Sie sich", "von dunklem", "Schlamm fern!" },
				{ "Versuchen Sie sich:", "in den Kurven", "zu halten." }, 
				{ "Halten Sie sich von,", "Wasser fern, oder sie", "werden schleudern." }, 
				{ "Drei Strafpunkte, und", "Sie sind draußen!" }, 
				{ "Starten Sie hier!", "Wir sind zu langsam." }, 
				{ "Schlechtes Wetter:", "schlechte", "Bodenhaftung." }, 
				{ "Verdammte Sonne!", "" }, 
				{ "Willkommen bei", "Edge Rally! ;=)" }, { "", "......" } }, 
			{ { "Stai alla larga", "dal fango scuro!" },
				{ "Cerca di mantenere", "la rotta nelle curve." },
				{ "Fai attenzione", "all’acqua, puoi", "scivolare..." }, 
				{ "Tre penalità,", "e sei fuori!" }, 
				{ "Parti da qui!", "Siamo troppo lenti." }, 
				{ "Tempo cattivo:", "minor aderenza", "al terreno." }, 
				{ "Dannato sole!", "" }, 
				{ "Benvenuto a", "Edge Rally! ;=)" }, { "", "......" } }, 
			{ { "¡Manténte alejado", "del lodo oscuro!" },
				{ "Intenta mantenerte", "dentro de las curvas." },
				{ "Ten cuidado con el", "agua o derraparás." },
				{ "¡Tres faltas", "y estás fuera." },
				{ "¡Muévete desde", "aquí! Vamos", "demasiado lento." },
				{ "Mal tiempo:", "menor agarre." },
				{ "¡Maldita sea!", "" }, 
				{ "¡Bienvenido", "al Rally! ;=)" }, { "", "......" } } };
		quitPrompt = new String[] { "Do you want", "Veux-tu", "Möchten Sie das", 
			"Terminare", "¿Quieres" };
		quitSuffix = new String[] { "to quit?", "arrêter?", " Spiel beenden?", 
			"il gioco?", "abandonar?" };
		pauseLabels = new String[] { "Pause!", "Pause!", "Pause!", "Pausa!", "¡Pausa!" };
		pressPrefix = new String[] { "Press ", "Appuie sur ", "Drücken Sie ", 
			"Premi ", "Pulsa " };
		yesLabels = new String[] { "Yes", "Oui", "Ja", "Sì", "Sí" };
		noLabels = new String[] { "No", "Non", "Nein", "No", "No" };
		upLabels = new String[] { "Up", "Haut", "Oben", "Su", "Arriba" };
		downLabels = new String[] { "Down", "Bas", "Unten", "Giu'", "Abajo" };
		leftLabels = new String[] { "Left", "Gauche", "Links", "Sinistra", "Izquierda" };
		rightLabels = new String[] { "Right", "Droite", "Recht", "Destra", "Derecha" };
		fireLabels = new String[] { "Fire", "Tirer", "Schießen", "Spara", "Disparar" };
		memoryWarnings = new String[] { "Free some memory!", "Libère de la mémoire!", 
			"Sorgen Sie für mehr Speicherplatz!", 
			"E' necessario maggior spazio di memoria!", 
			"¡Libera algo de memoria!" };

		helpLineEnds = null;


		// Each sound descriptor pairs a resource file name with its MIME type.
		midiUnlock = new String[] { "rally-circuit-debloque.mid",
						"audio/midi" };
		midiStart = new String[] { "rally-course-debut.mid",
							 "audio/midi" };
		midiFinish = new String[] { "rally-course-fin.mid",
							  "audio/midi" };
		midiWin = new String[] { "rally-course-gagnee.mid",
						     "audio/midi" };
		midiLose = new String[] { "rally-course-perdue.mid",
						      "audio/midi" };
		midiTheme = new String[] { "rally-theme.mid", 
					 "audio/midi" };
		soundMud = new String[] { "rally-flaqueboue-122.amr", 
					"audio/AMR" };
		soundWater = new String[] { "rally-flaqueeau-122.amr",
					  "audio/AMR" };
	}
}
