package de.selvodor.tools.gui;

import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.SliderDef;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider and a text field showing the same value within the bounds of a SliderDef.
 */
public class JSliderWithTextFieldPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final SliderDef sliderDef;
	private final JSlider slider;
	private final JTextField textField;
	private final JLabel minLabel;
	private final JLabel maxLabel;

	/** Set while the panel itself changes slider or text, so that the listeners do not echo it. */
	private boolean isUpdating = false;

	/**
	 * Icons i18nKey + ".Min" / ".Max" (png in folder) are shown at the ends of the slider when they exist;
	 * i18nKey + ".ToolTip" (optional) is the slider's tool tip.
	 */
	public JSliderWithTextFieldPanel(PedJDialog dialog, SliderDef sliderDef, String i18nKey, ResourceFinder.Folder folder) {
		this.sliderDef = sliderDef;
		int min = sliderDef.getMin();
		int max = sliderDef.getMax();
		slider = new JSlider(min, max, sliderDef.check(min));
		textField = new JTextField(Integer.toString(slider.getValue()), Math.max(Integer.toString(min).length(), Integer.toString(max).length()) + 1);
		textField.setHorizontalAlignment(JTextField.RIGHT);

		Messages messages = dialog.getMessages();
		if (null != i18nKey && messages.hasKey(i18nKey + ".ToolTip")) {
			slider.setToolTipText(messages.getShortDescription(i18nKey));
		}
		minLabel = createIconLabel(dialog, null == i18nKey ? null : i18nKey + ".Min", folder);
		maxLabel = createIconLabel(dialog, null == i18nKey ? null : i18nKey + ".Max", folder);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		if (null != minLabel) {
			add(minLabel);
		}
		add(slider);
		if (null != maxLabel) {
			add(maxLabel);
		}
		add(textField);

		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onSliderChanged();
			}
		});
		textField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commitText();
			}
		});
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitText();
			}
		});
	}

	private static JLabel createIconLabel(PedJDialog dialog, String key, ResourceFinder.Folder folder) {
		Icon icon = PedJDialog.findIcon(dialog.mainWindow, key, folder);
		if (null == icon) {
			return null;
		}
		JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		return label;
	}

	/** The value, including a number typed into the text field but not yet confirmed. */
	public int getValue() {
		commitText();
		return slider.getValue();
	}

	/** Sets slider and text field to the value, corrected by the SliderDef. */
	public void setValue(int value) {
		int checked = sliderDef.check(value);
		isUpdating = true;
		try {
			slider.setValue(checked);
			textField.setText(Integer.toString(checked));
		} finally {
			isUpdating = false;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		textField.setEnabled(enabled);
		if (null != minLabel) {
			minLabel.setEnabled(enabled);
		}
		if (null != maxLabel) {
			maxLabel.setEnabled(enabled);
		}
	}

	private void onSliderChanged() {
		if (!isUpdating) {
			setValue(slider.getValue());
		}
	}

	/** Takes a valid number from the text field; anything else is replaced by the slider's value. */
	private void commitText() {
		if (isUpdating) {
			return;
		}
		int value;
		try {
			value = Integer.parseInt(textField.getText().trim());
		} catch (NumberFormatException e) {
			value = slider.getValue();
		}
		setValue(value);
	}
}
