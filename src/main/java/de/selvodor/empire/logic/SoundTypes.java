/*
 * Names the game's sound events with a settings message key and an optional image key and folder.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.ResourceFinder.Folder;

public enum SoundTypes {
    PROMPT ("GameViewProperties.Sounds.Prompt"     , "Action.NextCommandable", Folder.APP),
    /**
     * COMMAND and ALARM have no accompanying image, so their imageKey is null; all five types use
     * Folder.APP.
     */
    COMMAND ("GameViewProperties.Sounds.Command"   ,                    null, Folder.APP),
    MOVE ("GameViewProperties.Sounds.Move"         , "Action.GoTo"          , Folder.APP),
    /**
     * BATTLE reuses an animation-delay settings key as its image key, not an action key like
     * PROMPT or MOVE.
     */
    BATTLE ("GameViewProperties.Sounds.Battle"     , "GameViewProperties.AnimationDelay.Battle" , Folder.APP),
    ALARM ("GameViewProperties.Sounds.Alarm"       ,                    null, Folder.APP),
    ;

    private SoundTypes(final String key, final String imageKey, final Folder imageFolder) {
        this.key = key;
        this.imageKey = imageKey;
        this.imageFolder = imageFolder;
    }

    public final String key;
    /**
     * Image key to the image that accompanies the sound, may be null.
     */
    public final String imageKey;
    public final Folder imageFolder;
}
