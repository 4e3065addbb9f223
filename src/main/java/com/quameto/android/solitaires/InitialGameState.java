/*
 * Holds the parameters a new deal is set up from and moves them between the object and application
 * preferences. loadParams reads preset mode, difficulty, deal count, scoring and seed, migrates
 * legacy keys on first use and forces difficulty into 1 to 5. storeParams writes them back, and
 * the seed is written only when asked for. The other two methods write the same presetMode and
 * difficultyLevel1To5 keys, so all four methods agree on key names.
 */
package com.quameto.android.solitaires;

import android.content.SharedPreferences;

import com.adwhirl.util.AdWhirlUtil;

public class InitialGameState {
    public int difficultyLevel; // 1..5
    PresetMode presetMode;
    public int dealBy;
    public boolean isVegas;
    public boolean pyramidSimple;
    public long seed;

    /*
    Migrates the legacy level preference (0 = random level, 6 = custom level, 1-5 = difficulty levels)
    and the legacy incremental seed flag into the preset mode and the 1-5 difficulty level preferences.
    The legacy preferences are removed.
     */
    public int migratePresetModesFromLegacy() {
        CardGameApplication.SolitairePreferences sharedPrefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        // The legacy level is a string preference defaulting to "3"; both legacy keys are removed
        // before the mapping, so migration happens once per stored value.
        int level = Integer.parseInt(sharedPrefs.getString("russiancellgameLevel", String.valueOf(3)));
        boolean incrSeed = sharedPrefs.getBoolean("russiancellincSeed", false);
        editor.remove("russiancellgameLevel")
                .remove("russiancellincSeed").apply();
        final boolean isRandom = level == 0;
        final boolean isCustom = level == 6;
        // The incremental flag wins over any level and leaves difficultyLevel unchanged, 0 on a
        // fresh object, which loadParams resets to 3; random and custom map to 3, and levels 1 to
        // 5 pass through, e.g. 4 stays 4.
        if (incrSeed) {
            presetMode = PresetMode.INCREMENTAL;
        } else if (isRandom) {
            presetMode = PresetMode.RANDOM;
            difficultyLevel = 3;
        } else if (isCustom) {
            presetMode = PresetMode.CUSTOM;
            difficultyLevel = 3;
        } else {
            presetMode = PresetMode.DIFFICULTY;
            difficultyLevel = level;
        }
        editor.putString("presetMode", presetMode.name());
        editor.putInt("difficultyLevel1To5", difficultyLevel).apply();
        return difficultyLevel;
    }
    // Switches to the random preset mode and stores it
    public void enforceRandomPresetMode() {
        presetMode = PresetMode.RANDOM;
        CardGameApplication.getAppPrefsEditor().putString("presetMode", presetMode.name()).apply();
    }
    public void storeParams(boolean changeSeed) {
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        editor.putString("russiancelldealBy", Integer.toString(dealBy));
        editor.putString("presetMode", presetMode.name());
        editor.putInt("difficultyLevel1To5", difficultyLevel);
        editor.putBoolean("russiancellscoringVegas", isVegas);
        if (D.pyramidGame) {
            editor.putBoolean("pyramidsimple", pyramidSimple);
        }
        if (changeSeed) {
            editor.putLong("russiancellseed", seed);
        } else {
            // Without changeSeed the seed key is not written, and the field is reloaded from the
            // stored seed, defaulting to 1.
            seed = CardGameApplication.getAppPrefs().getLong("russiancellseed", 1);
        }
        editor.apply();
    }

    public void loadParams() {
        CardGameApplication.SolitairePreferences sharedPrefs = CardGameApplication.getAppPrefs();
        try {
            // A missing key yields LEGACY, and an unknown name makes valueOf throw, which is
            // reported and also treated as LEGACY, so both cases run the migration.
            presetMode = PresetMode.valueOf(sharedPrefs.getString("presetMode", "LEGACY"));
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            presetMode = PresetMode.LEGACY;
        }
        difficultyLevel = (presetMode != PresetMode.LEGACY) ?
                sharedPrefs.getInt("difficultyLevel1To5", 3)
                : migratePresetModesFromLegacy();
        // Incremental mode resets an out-of-range level silently; any other out-of-range value is
        // reported and reset, e.g. 0 or 6 becomes 3.
        if (presetMode == PresetMode.INCREMENTAL && ((difficultyLevel < 1) || (difficultyLevel > 5))) {
            difficultyLevel = 3;
        }
        if (difficultyLevel < 1 || difficultyLevel > 5) {
            AdWhirlUtil.NonFatalError.collectReport("difficultyLevel out of bounds: " + difficultyLevel);
            difficultyLevel = 3;
        }
        // Deal-by is stored as a string, so a non-numeric value makes parseInt throw here.
        dealBy = Integer.parseInt(sharedPrefs.getString("russiancelldealBy", "1"));
        // Vegas scoring can only be on when klondikeGame is set, and pyramidSimple is true in
        // every game other than pyramid.
        isVegas = D.klondikeGame && sharedPrefs.getBoolean("russiancellscoringVegas", false);
        pyramidSimple = !D.pyramidGame || sharedPrefs.getBoolean("pyramidsimple", true);
        seed = sharedPrefs.getLong("russiancellseed", 1);
    }
}
