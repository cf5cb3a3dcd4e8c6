/*
 * Menu tree node holding a kind code, a label, its parent and its children in order.
 */
import java.util.Vector;

public final class MenuNode
{
	int kind;
	String label;
	MenuNode parent;
	Vector children;
	
	public MenuNode()
	{
		children=new Vector(1, 1);
	}
	
	public final void addChild(int idx, int kind, String s)
	{
		MenuNode n=new MenuNode();
		n.kind=kind;
		n.label=s;
		n.parent= this;
		children.addElement(n);
	}
}
