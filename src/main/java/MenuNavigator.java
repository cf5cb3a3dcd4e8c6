/*
 * Moves a selection cursor through a tree of MenuNode entries and draws the list of siblings
 * around it. navigate changes current in place and reports the kind of a chosen leaf, and paint
 * lays out rows from current and its parent's children. current must point to a node that has a
 * parent before paint runs; navigate returns 0 while current is null.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuNavigator
{
	static final int DOWN=0;
	static final int UP=1;
	static final int FIRE=2;

	static final int KIND_BACK=-1;
	static final int KIND_SUBMENU=1;
	static final int KIND_TITLE=-2;

		GameCanvas owner;
	MenuNode root;
	MenuNode current;
	int mode;
	
	public MenuNavigator (GameCanvas canvas)
	{
		mode=0;
		root=new MenuNode();
		owner=canvas;
		current= null;
	}

	/**
	 * UP and DOWN wrap around within the siblings, and FIRE returns the selected leaf's kind;
	 * every other case returns 0.
	 */
	final int navigate (int action)
	{
		if (current==null)
			return 0;
		if (action==UP)
		{
			int index=current.parent.children.indexOf(current);
			MenuNode n=current.parent;
			index--;
			if (index==-1) index=n.children.size()-1;
			current=(MenuNode)n.children.elementAt(index);
		}
		if (action==DOWN)
		{
			int index=current.parent.children.indexOf(current);
			MenuNode n=current.parent;
			index++;
			if (index==n.children.size()) index=0;
			current=(MenuNode)n.children.elementAt(index);
		}
		if (action==FIRE)
		{
			if (current.kind==KIND_BACK)
			{
				current=current.parent;
			}
			else if (current.kind==KIND_SUBMENU)
			{
				// A submenu needs at least one child, or elementAt throws.
				current=(MenuNode)current.children.elementAt(0);
			}
			else if (current.kind==KIND_TITLE)
			{
				// title entries cannot be selected
			}
			else
			{
				return current.kind;
			}
		}
		return 0;
	}

	final void paint (Graphics g)
	{
		g.setClip(0,0,128,128);
		int iy=40;
		// When the parent's label equals owner.strings[0], no heading is drawn and rows start at
		// 22 instead of 40.
		if (current.parent.label.equals(owner.strings[0]))
		{
			iy=22;
		}
		if (mode==1)
		{
			g.setColor(0x00,0x96,0x96 );
			if (current.kind==KIND_TITLE) g.setColor(0x666666);
			else g.setColor(0xF7D9A5);
			owner.drawTextAlt(g,current.label, 64, iy, Graphics.TOP|Graphics.HCENTER);
			return;
		}
		
		if (!current.parent.label.equals(owner.strings[0]))
		 owner.drawTextAlt(g,current.parent.label, 64, 22, Graphics.TOP|Graphics.HCENTER);
		g.setClip(0,22,128,100);

		
		
		// Rows are 20 pixels and the window ends at 122, so a selected row below it scrolls up to
		// be the last one shown. The seventh entry shifts iy from 40 to -18.
		int px=current.parent.children.indexOf(current)+1;
		if (iy+px*20 > 122) iy=122-20*px;
		
		// Lists taller than the 100-pixel window are clamped so no gap shows above or below them;
		// seven entries allow iy from 22 down to -18.
		if (20* current.parent.children.size() > 100)
		{
			if (iy>22) iy=22;
			if (iy<22-(20* current.parent.children.size()-100)) iy=22-(20* current.parent.children.size()-100);
		}
		
		
		for (Enumeration en=current.parent.children.elements(); en.hasMoreElements();)
		{
			MenuNode n=(MenuNode)en.nextElement();
			if (n==current)
			{
				g.drawImage(owner.logoImage, 64, iy - 2, Graphics.TOP|Graphics.HCENTER);
				owner.drawTextAlt(g,n.label, 64, iy + 2, Graphics.TOP|Graphics.HCENTER);
			} else
				owner.drawTextAlt(g,n.label, 64, iy + 2, Graphics.TOP|Graphics.HCENTER);
			iy+=20;
		}
	}
}
