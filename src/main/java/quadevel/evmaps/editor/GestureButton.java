/*
 * A Swing button that shows a Gesture, built in one of two modes. As a plain picker it holds a
 * base gesture and reports clicks to any ActionListener. As a cell of a GesturePanel grid it shows
 * a displayed gesture, reports clicks to that panel, supports drag transfer, and lets a
 * GestureMouseListener track presses. The pressEvent and editor fields are shared with that
 * listener, which uses them to detect drags off the button.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.Gesture;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public class GestureButton extends JButton{
	Gesture displayedGesture;
	Gesture baseGesture;
	/**
	 * Holds the left-button press while it is in progress; GestureMouseListener sets it and clears
	 * it on release or exit.
	 */
	MouseEvent pressEvent=null;
	GesturePanel editor;
	
	private void initialize() throws Exception{
	}
	/**
	 * A null gesture is stored, but the previous icon and tooltip stay on screen.
	 */
	public void setBaseGesture(Gesture g){
		baseGesture=g;
		if(g!=null){
			setIcon(g.getIcon());
			setToolTipText(g.getToolTipText());
		}
	}
	public Gesture getBaseGesture(){return baseGesture;}
	public Gesture getDisplayedGesture(){return displayedGesture;}
	/**
	 * The label is HTML: the first 20 characters of the dominant gesture's text, then its
	 * event-list labels in italics on a second line. A null gesture leaves the look unchanged.
	 */
	public void setDisplayedGesture(Gesture g){
		displayedGesture=g;
		if(g!=null){
			setIcon(g.getIcon());
			String txt=g.getDominantGesture().toString();
			if(txt.length()>20) txt=txt.substring(0,20);
			String els=g.getDominantGesture().getEventListLabels();
			setText("<html>"+txt+"<br><i>"+els);
			Color c=g.getHighlightColor();
			if(c==null) c=Color.white;
			this.setToolTipText(g.getToolTipText());
			this.setBackground(c);
		}
		
	}
	public void placeInGrid(GridBagLayout gbl, int x, int y){
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.gridx=x;
		gbc.gridy=y;
		gbc.weightx=1;
		gbc.weighty=1;
		gbl.setConstraints(this,gbc);
	}
	public GestureButton(Gesture g, ActionListener a){
		try{
			addActionListener(a);
			setBaseGesture(g);
			initialize();
		}catch(Exception ex){ex.printStackTrace();}
	}
	/**
	 * Grid-cell mode: the panel itself is the action listener, and placeInGrid only records
	 * constraints, so the caller still has to add the button to the container.
	 */
	public GestureButton(Gesture g, GesturePanel gp, GridBagLayout gbl, int x, int y){
		this.editor=gp;
		try{
			addActionListener(gp);
			setDisplayedGesture(g);
			placeInGrid(gbl,x,y);
			setTransferHandler(new GestureTransferHandler());
			addMouseListener(new GestureMouseListener(this));
			initialize();
		}catch(Exception ex){ex.printStackTrace();}
	}
}
