package cn.com.albetor.j2me.eric.node;

/**
 * 滚动节点
 */
public final class ScrollNode2 extends Node{

	private Node content;
	
	/**scrollBy的参数等于speed时，内容移动一个视图高度*/
	int speed;
	
	public ScrollNode2(int width,int height,int speed)
	{
		setSize(width, height);
		content = new Node();
		super.addChild(content);
		this.speed = speed;
	}
	
	public final void scrollBy(int pixels)
	{
		// Example: view height 200, speed 10, scrollBy(5) puts content at y -100. The content node
		// starts at 0x0, so its size must be set for the clamps to work.
		this.content.setPosition(this.content.getX(),
								 -pixels * getHeight() / this.speed
		);
		if (this.content.getY() + this.content.getHeight() < getHeight() - 5) 
		{
			this.content.setPosition(this.content.getX(), getHeight() - this.content.getHeight());
		}
		if (this.content.getY() > 0) 
		{
			this.content.setPosition(this.content.getX(), 0);
		}
	}
	
	/**返回承载滚动内容的节点*/
	public final Node getContent()
	{
		return this.content;
	}
}
