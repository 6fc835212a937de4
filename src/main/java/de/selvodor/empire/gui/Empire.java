package de.selvodor.empire.gui;

import de.selvodor.empire.logic.Resources;
import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.gui.ApplicationOrApplet;

import java.awt.Frame;
import java.io.IOException;

/**
 * Application class for the empire game.
 */
public class Empire extends ApplicationOrApplet {

    private static final long serialVersionUID = 1L;

    /** the messages for the application itself */
    private static Messages smessages = null;

    /**
     * @return the singleton messages for this application depending on parameters and the default
     *         locale
     */
    public static Messages getSMessages(String language) {
        // Once created, later calls return the same instance whatever language they pass.
        if (null == smessages) {
            smessages = new Messages(
                "de.selvodor.empire.logic.messages",
                "Empire",
                "v1.1",
                "Copyright 2017-2024 Jane Roe (author@mail.example)",
                "A round-based strategic war game",
                "A round-based strategic war game",
                Messages.DEFAULT_LOCALES,
                language,
                1);
        }
        return smessages;
    }

    public Empire() {
        addParameter(getParamDebug());
    }

    /**
     * @see de.selvodor.tools.gui.ApplicationOrApplet#resources()
     */
    @Override
    public ResourceFinder resources() {
        return Resources.loader();
    }

    /**
     * @see de.selvodor.tools.gui.ApplicationOrApplet#getPathToResources()
     */
    @Override
    protected String getPathToResources() {
        return "de/selvodor/empire/resources";
    }

    /**
     * @see de.selvodor.tools.gui.ApplicationOrApplet#createMessages()
     */
    @Override
    protected Messages createMessages() {
        // The language parameter is read here and passed to the shared messages.
        return Empire.getSMessages(findParameter("language").getValue());
    }

    /**
     * @see de.selvodor.tools.gui.ApplicationOrApplet#createFrame()
     */
    @Override
    protected Frame createFrame() {
        // An IOException while building the window is passed on, so the start reports it and ends.
        EmpireMainWindow frame = null;
        try {
            frame = new EmpireMainWindow(this);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to create the main window", exception);
        }
        return frame;
    }

    /**
     * Application main.
     */
    public static void main(String[] args) {
        applicationPreCreate();
        applicationPostCreate(new Empire(), args);
    }

}
