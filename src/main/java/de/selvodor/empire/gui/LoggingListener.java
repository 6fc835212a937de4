/*
 * Writes a debug line for every Swing event it receives, using a logger named after the
 * constructor argument. The message is only the callback's name; the event object is not logged.
 * addAsListener attaches one instance to a button for action, component, focus and mouse events.
 * Change events are logged only where the listener is registered as a ChangeListener elsewhere,
 * because addAsListener does not register it that way.
 */
package de.selvodor.empire.gui;

import de.selvodor.tools.log.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LoggingListener implements ActionListener, MouseListener, FocusListener, ChangeListener, ComponentListener {

    /**
     * Kept protected so subclasses can use the same name and logger.
     */
    protected final String name;
    protected final Logger logger;

    public LoggingListener(String name) {
        super();
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    /**
     * One listener serves all four event kinds of the button, so its log lines interleave under
     * one logger name.
     */
    public void addAsListener(JButton button) {
        button.addActionListener(this);
        button.addComponentListener(this);
        button.addFocusListener(this);
        button.addMouseListener(this);
    }

    @Override
    public void focusGained(FocusEvent e) {
        logger.debug("focusGained");
    }

    @Override
    public void focusLost(FocusEvent e) {
        logger.debug("focusLost");
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        logger.debug("mouseClicked");
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        logger.debug("mouseEntered");
    }

    @Override
    public void mouseExited(MouseEvent e) {
        logger.debug("mouseExited");
    }

    @Override
    public void mousePressed(MouseEvent e) {
        logger.debug("mousePressed");
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        logger.debug("mouseReleased");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        logger.debug("actionPerformed");
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        logger.debug("stateChanged");
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        logger.debug("componentHidden");
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        logger.debug("componentMoved");
    }

    @Override
    public void componentResized(ComponentEvent e) {
        logger.debug("componentResized");
    }

    @Override
    public void componentShown(ComponentEvent e) {
        logger.debug("componentShown");
    }
}
