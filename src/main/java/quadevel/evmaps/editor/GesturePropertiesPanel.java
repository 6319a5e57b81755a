/*
 * Edits the touch duration and the hold triggers of one chord action. setGesture checks out an
 * override of a ChordAction and loads its duration into the slider and its trigger flags into
 * three radio buttons. From then on the slider and button listeners write each user change
 * straight into that override. The revert button replaces it with the default and reloads the
 * controls through setGesture, passing back the contexts and layouts stored on the last call.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Bindings;
import quadevel.evmaps.ChordAction;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.Mapper;
import quadevel.evmaps.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GesturePropertiesPanel extends JPanel 
    implements ActionListener, ChangeListener {

    /**
     * Components are created here, before buildUi, which only configures and lays them out;
     * contexts and layouts hold fresh instances until setGesture supplies others.
     */
    public GesturePropertiesPanel(Mapper mapper, EditorContainer owner) {
        contexts = new OperatingSystem();
        layouts = new Bindings();
        resetPanel = new JPanel();
        resetButton = new JButton();
        slideBeginsButton = new JRadioButton();
        stationaryButton = new JRadioButton();
        bothButton = new JRadioButton();
        triggerGroup = new ButtonGroup();
        triggerPanel = new JPanel();
        durationSlider = new JSlider();
        this.owner = owner;
        this.mapper = mapper;
        try {
            buildUi();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void buildUi() throws Exception
    {
        this.emptyBorder = BorderFactory.createEmptyBorder(0,5,5,5);
        this.etchedBorder = new EtchedBorder(EtchedBorder.RAISED,Color.white,
                                             new Color(148, 145, 140));
        // Both titled borders share one etched border, and each is wrapped with 5-pixel padding on
        // the sides and the bottom.
        this.triggerTitledBorder=
                new TitledBorder(this.etchedBorder," Triggers for Chord Hold Events");
        this.durationTitledBorder=
                new TitledBorder(this.etchedBorder," Touch Duration (ms) ");
        this.sliderBorder=BorderFactory.createCompoundBorder(this.durationTitledBorder,
                                                                 this.emptyBorder);
        this.triggerBorder=BorderFactory.createCompoundBorder(this.triggerTitledBorder,
                                                                  this.emptyBorder);
        this.triggerPanel.setBorder(this.triggerBorder);
        this.triggerPanel.setLayout(new BoxLayout(this.triggerPanel,BoxLayout.Y_AXIS));

        this.slideBeginsButton.setText("Finger Sliding Begins");
        this.slideBeginsButton.setToolTipText("Triggers at Start of any Sliding Motion");
        this.stationaryButton.setText("Fingers Held Stationary for Time Below");
        this.stationaryButton.setToolTipText("Triggers if Chord is Held Stationary for Time Below");
        this.bothButton.setText("Sliding Begins or Fingers Held Stationary");
        this.bothButton.setToolTipText("Triggers Either from Sliding Motion or Chord Held Stationary for Time Below");
        this.triggerPanel.add(this.slideBeginsButton);
        this.triggerPanel.add(this.stationaryButton);
        this.triggerPanel.add(this.bothButton);
        // The group makes the three trigger choices exclusive; each button also reports to this
        // panel as its action listener.
        this.triggerGroup.add(this.slideBeginsButton);
        this.triggerGroup.add(this.stationaryButton);
        this.triggerGroup.add(this.bothButton);
        this.slideBeginsButton.addActionListener(this);
        this.stationaryButton.addActionListener(this);
        this.bothButton.addActionListener(this);

        this.durationSlider.setBorder(this.sliderBorder);
        // The range is 0 to 1000 ms, with major ticks every 100 and minor ticks every 25. With
        // snapping, a drag released at 437 settles on 425, the nearest tick.
        this.durationSlider.setSnapToTicks(true);
        this.durationSlider.setPaintLabels(true);
        this.durationSlider.setPaintTicks(true);
        this.durationSlider.setMajorTickSpacing(100);
        this.durationSlider.setMaximum(1000);
        this.durationSlider.setMinimum(0);
        this.durationSlider.setMinorTickSpacing(25);
        // A change before setGesture has loaded a ChordAction writes nothing, since gesture is
        // still null.
        this.durationSlider.addChangeListener(this);
        this.resetButton.setText("Revert Duration and Events to Default Settings");
        this.resetButton.addActionListener(this);
        this.resetPanel.setLayout(new FlowLayout());
        this.resetPanel.add(this.resetButton);
        this.setLayout(new BorderLayout());
        this.add(this.triggerPanel, BorderLayout.NORTH);
        this.add(this.durationSlider, BorderLayout.CENTER);
        this.add(this.resetPanel, BorderLayout.SOUTH);
        this.setName("Gesture Properties");
    }


    public void stateChanged(ChangeEvent e)
    {
        // Only the slider is registered here, and nothing is written until a ChordAction has been
        // loaded.
        if((e.getSource() == this.durationSlider) && (this.gesture != null ))
        {
            // Writes into the checked-out override on every slider change the user makes.
            this.gesture.setTouchDuration(this.durationSlider.getValue());
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Before setGesture has loaded a ChordAction there is nothing to set.
        if(this.gesture == null )
            return;
        // Each choice sets both flags: slide start gives begin-slide true and time-down false,
        // stationary gives the reverse, and both sets the two flags true.
        if(e.getSource() == this.slideBeginsButton)
        {
            this.gesture.setBeginSlideTrigger(true);
            this.gesture.setTimedownTrigger(false);
        } else
        if(e.getSource() == this.stationaryButton)
        {
            this.gesture.setBeginSlideTrigger(false);
            this.gesture.setTimedownTrigger(true);
        } else
        if(e.getSource() == this.bothButton)
        {
            this.gesture.setBeginSlideTrigger(true);
            this.gesture.setTimedownTrigger(true);
        } else
        if((e.getSource() == this.resetButton) &&
               (this.gesture != null ))
        {
            // revertToDefault returns a gesture that setGesture checks out again and loads into
            // every control, reusing the stored contexts and layouts.
            this.setGesture(this.gesture.revertToDefault(),this.contexts,this.layouts);
        }
    }

    /**
     * A null gesture, or one that is not a ChordAction, leaves the controls and the gesture field
     * as they were; so does a checkout that returns null.
     */
    public void setGesture(Gesture newGesture,OperatingSystem contexts,Bindings layouts)
    {
        this.contexts=contexts;
        this.layouts=layouts;
        if((newGesture != null ) && (newGesture instanceof ChordAction))
        {
            // The listeners edit this checked-out override, not newGesture itself.
            this.gesture=(ChordAction)newGesture.checkoutOverride();
            if(this.gesture != null )
            {
                // A zero duration on tap or hold events falls back to the user's default touch
                // duration. Only showing it writes nothing into the gesture: the listener is
                // detached while the slider is set.
                this.durationSlider.removeChangeListener(this);
                // Example: a tap action with duration 0 and a user tap timeout of 200 shows 200 on
                // the slider, while the gesture keeps 0 until the user moves the slider.
                if((this.gesture.isSyncTapEvents() || this.gesture.isChordHoldEvents()) &&
                       this.gesture.getTouchDuration() == 0)
                {
                    this.durationSlider.setValue(mapper.getUserOptions().tapTimeout);
                } else
                {
                    this.durationSlider.setValue(this.gesture.getTouchDuration());
                }
                this.durationSlider.addChangeListener(this);

                // A gesture with neither tap nor hold events keeps whatever title the border had
                // before.
                if(this.gesture.isSyncTapEvents())
                    this.durationTitledBorder.setTitle("Maximum Touch Duration (ms)");
                else
                if(this.gesture.isChordHoldEvents())
                    this.durationTitledBorder.setTitle("Minimum Hold Time (ms)");
                // The triggers belong to ChordHold actions only.
                this.triggerPanel.setVisible(this.gesture.isChordHoldEvents());
                // If none of the three checks holds, the group keeps its earlier selection.
                if(this.gesture.isBeginSlideOnlyEvents())
                    this.slideBeginsButton.setSelected(true);
                else
                if(this.gesture.isTimeDownOnlyEvents())
                    this.stationaryButton.setSelected(true);
                else
                if(this.gesture.isTimeDownAndBeginSlideEvents())
                    this.bothButton.setSelected(true);
            }
        }
    }

    /**
     * The checked-out ChordAction that both listeners write into; null until setGesture loads one.
     */
    ChordAction gesture;
    /**
     * Kept only so it can be handed back to setGesture on revert.
     */
    OperatingSystem contexts;
    Bindings layouts;
    Mapper mapper;
    EditorContainer owner;
    Box axisBox;
    JPanel resetPanel;
    JButton resetButton;
    JRadioButton slideBeginsButton;
    JRadioButton stationaryButton;
    JRadioButton bothButton;
    ButtonGroup triggerGroup;
    JPanel triggerPanel;
    JSlider durationSlider;
    Border sliderBorder;
    Border triggerBorder;
    Border emptyBorder;
    Border etchedBorder;
    /**
     * Kept as a field so setGesture can retitle it for tap or hold actions.
     */
    TitledBorder durationTitledBorder;
    TitledBorder triggerTitledBorder;
}
