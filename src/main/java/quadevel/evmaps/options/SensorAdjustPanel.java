/*
 * Builds an options panel for tuning sensor handling and sends each change straight to the
 * presenter of the OptionsPanel it was given. The constructor stores that parent and then builds
 * the layout. The panel registers itself as listener on the slider, both radio buttons and the
 * reset button, so actionPerformed and stateChanged route each control to a presenter setter.
 * Nothing is read back from the presenter, so the controls start at their own initial values.
 */
package quadevel.evmaps.options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SensorAdjustPanel extends JPanel
    implements ActionListener, ChangeListener
{
    /**
     * Owner whose presenter receives every setting; it is assigned in the constructor before
     * buildLayout adds any listener.
     */
    OptionsPanel parent;
    JPanel handSizePanel = new JPanel();
    JPanel noisePanel = new JPanel();
    JRadioButton europeanRadio = new JRadioButton();
    JRadioButton americanRadio = new JRadioButton();
    /**
     * Grouping makes the two radios mutually exclusive; neither is selected at build time, so the
     * group starts with no choice.
     */
    ButtonGroup radioGroup = new ButtonGroup();
    JLabel handSizeLabel = new JLabel("<html>Adjust slightly if 'spread-hand' gestures don\'t fit you:");
    JLabel sizeNoteLabel = new JLabel("<html>Sizes are relative to normal adult male." );
    /**
     * Range is 70 to 130 and the start is 100, which is the M mark in the label table built in
     * buildLayout.
     */
    JSlider handSizeSlider = new JSlider(70, 130, 100);
    Border paddingBorder = BorderFactory.createEmptyBorder(0,5,5,5);
    Border etchedBorder = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
    JButton resetButton = new JButton();
    JPanel buttonPanel = new JPanel();

    /**
     * Declared to throw so any failure ends in the constructor's catch, which prints it and leaves
     * the panel with whatever was added so far.
     */
    private void buildLayout() throws Exception
    {
        CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(
            new TitledBorder( etchedBorder, "Hand Size"), paddingBorder);
        handSizePanel.setBorder(compoundBorder);
        handSizePanel.setLayout(new BoxLayout(handSizePanel, BoxLayout.Y_AXIS));
        handSizePanel.add(handSizeLabel);
        handSizePanel.add(Box.createVerticalStrut(15));

        // A raw Dictionary is used because setLabelTable takes one; keys are slider values, and
        // each sits on a major tick because ticks start at the minimum 70 and step by 10, giving
        // seven labelled positions.
        Dictionary dictionary = new Hashtable();
        dictionary.put(new Integer(70), new JLabel("Child"));
        dictionary.put(new Integer(80), new JLabel("XS"));
        dictionary.put(new Integer(90), new JLabel("S"));
        dictionary.put(new Integer(100), new JLabel("M"));
        dictionary.put(new Integer(110), new JLabel("L"));
        dictionary.put(new Integer(120), new JLabel("XL"));
        dictionary.put(new Integer(130), new JLabel("Jordan"));

        // Swing fires change events while the knob is still being dragged, and stateChanged does
        // not check getValueIsAdjusting, so the presenter sees each intermediate value, e.g. 101,
        // 102 and so on up to 110.
        handSizeSlider.addChangeListener(this);
        handSizeSlider.setPaintTrack(true);
        handSizeSlider.setPaintTicks(true);
        handSizeSlider.setPaintLabels(true);
        handSizeSlider.setMajorTickSpacing(10);
        handSizeSlider.setMinorTickSpacing(5);
        handSizeSlider.setLabelTable(dictionary );
        handSizePanel.add(handSizeSlider);
        handSizePanel.add(Box.createVerticalStrut(10));
        handSizePanel.add(sizeNoteLabel);
        handSizePanel.add(Box.createVerticalStrut(20));

        CompoundBorder noiseBorder = BorderFactory.createCompoundBorder(
            new TitledBorder( etchedBorder, "Noise Filtering"), paddingBorder);
        noisePanel.setBorder(noiseBorder);
        americanRadio.setText("American 60Hz AC Power");
        americanRadio.addActionListener(this);
        europeanRadio.setText("European 50Hz AC Power");
        europeanRadio.addActionListener(this);
        noisePanel.add(americanRadio);
        noisePanel.add(europeanRadio);

        radioGroup.add(americanRadio);
        radioGroup.add(europeanRadio);

        resetButton.setText("Revert to Default Adjustments");
        resetButton.addActionListener(this);
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(resetButton);

        // BorderLayout puts the noise choice on top, gives the hand-size block the spare space in
        // the centre and keeps the reset button at the bottom.
        this.setLayout(new BorderLayout());
        this.add(handSizePanel, BorderLayout.CENTER);
        this.add(noisePanel, BorderLayout.NORTH);
        this.add(buttonPanel, BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Every source registered with this listener is a button, so the cast holds; a source
        // matching none of the three branches does nothing.
        AbstractButton button = (AbstractButton)e.getSource();
        if (button == resetButton)
        {
                // Sends the slider's starting value 100 to the presenter; this button leaves the
                // noise filter setting untouched.
                parent.presenter.setHandSize(100);
        }
        else if (button == americanRadio)
        {
            // American power maps to the filter flag false.
            parent.presenter.setEuropean50HzFilter(false);
        }
        else if (button == europeanRadio)
        {
            // The European radio maps to setEuropean50HzFilter(true), which is the flag written as
            // european_50Hz_filter.
            parent.presenter.setEuropean50HzFilter(true);
        }
    }

    public void stateChanged(ChangeEvent e)
    {
        // Only the hand-size slider is registered, so this check is a guard rather than a
        // dispatch.
        JSlider slide = (JSlider)(e.getSource());
        if (slide == handSizeSlider)
        {
            parent.presenter.setHandSize( handSizeSlider.getValue() );
        }
    }

    public SensorAdjustPanel(OptionsPanel parentGiven)
    {
        parent = parentGiven;
        // Errors from buildLayout are printed and swallowed, so construction still returns a
        // panel.
        try
        {
            buildLayout();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
