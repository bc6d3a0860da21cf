/**
 * Wraps one menu entry's TextLayout together with sparse attributes stored through ListMenu
 * helpers. An attribute not set on the widget falls back to the parent's primaryAttrs. setText
 * combines attributes 0 to 8 into layout flags, uses attribute 9 as the font and takes the inner
 * width from getWidth.
 */
public final class Widget { 
	public ListMenu parent = null; 
	public boolean visible = true; //Visibilidade do widget
	public int index = -1; //Índice padrão do widget

	public TextLayout textLayout; 
	private int[] attributes; 

	public Widget() {}

	public Widget(String text, int iconIndex, ListMenu parent, int index)
	{
		this.parent = parent; 

		this.index = index; 
		setText(text, iconIndex); //Define o texto inicial do widget
	}

	/**
	 * Attribute 5 equal to 256 sizes the widget to its text plus the paddings in attributes 13 and
	 * 14, minus baseOffset when the text is empty. Attribute 8 equal to 4096 fills the parent's
	 * inner width; otherwise attribute 10 is used.
	 */
	public final int getWidth()
	{
		if (getAttribute(5) == 256) {
			TextLayout textLayout = this.textLayout;
			if (textLayout != null) {
				if ((textLayout.text != null) && (textLayout.text.length() > 0)) {

					return getAttribute(13) + textLayout.width + getAttribute(14);
				}

				return getAttribute(13) + (textLayout.width - TextLayout.baseOffset) + getAttribute(14);
			}
			if (parent != null) {
				return parent.getInnerWidth();
			}
			return 0;
		}
		if (getAttribute(8) == 4096) {
			if (parent != null) {
				return parent.getInnerWidth();
			}
			return 0;
		}
		return getAttribute(10);
	}

	public final int getHeight()
	{
		TextLayout textLayout = this.textLayout;
		return (textLayout != null ? textLayout.height : 0) + getAttribute(11) + getAttribute(12);
	}

	// Retorna se o índice foi definido para este widget

	public final boolean hasIndex()
	{
		if (index != -1) {
			return true;
		}
		return false;
	}

	public final void setAttribute(int index, int value)
	{
		attributes = ListMenu.putAttr(index, value, attributes, 1);
	}

	public final int getAttribute(int index)
	{
		if ((ListMenu.isAttrSet(index, attributes)) || (parent == null)) {
			return ListMenu.getAttr(index, attributes, 1);
		}
		return ListMenu.getAttr(index, parent.primaryAttrs, 1);
	}

	public final void setText(String text, int iconIndex)
	{
		if (text == null) {
			text = "";
		}
		TextLayout textLayout = this.textLayout;
		// The layout is cleared so getWidth measures no old text and an auto-sized widget falls
		// back to the parent's inner width.
		this.textLayout = null;
		int width = getWidth() - (getAttribute(13) + getAttribute(14));
		this.textLayout = textLayout;

		int flags = 0;
		// Attributes 0 to 8 are ORed into one flag word, so their bits must not overlap.
		for (int i = 0; i < 9; i++) {
			flags |= getAttribute(i);
		}
		this.textLayout = new TextLayout(text, width, getAttribute(9), flags, iconIndex);
	}
}
