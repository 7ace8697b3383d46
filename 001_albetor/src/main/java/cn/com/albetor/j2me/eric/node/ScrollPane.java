package cn.com.albetor.j2me.eric.node;

/**
 * 滚动节点
 */
public final class ScrollPane extends Node{

	private Node content;
	
	/**scrollTo的参数等于stepsPerView时，内容移动一个视图高度*/
	int stepsPerView;
	
	/**
	 * stepsPerView must not be 0, because scrollTo divides by it.
	 */
	public ScrollPane(int width,int height,int stepsPerView)
	{
		setSize(width, height);
		content = new Node();
		super.addChild(content);
		this.stepsPerView = stepsPerView;
	}
	
	public final void scrollTo(int step)
	{
		// Example: view height 200, stepsPerView 10, scrollTo(5) puts content at y -100. The content node
		// starts at 0x0, so its size must be set for the clamps to work.
		this.content.setPosition(this.content.getX(),
								 -step * getHeight() / this.stepsPerView
		);
		// Content whose bottom is up to 5 pixels above the view's bottom is left alone; anything
		// further is pulled down so the bottoms meet.
		if (this.content.getY() + this.content.getHeight() < getHeight() - 5) 
		{
			this.content.setPosition(this.content.getX(), getHeight() - this.content.getHeight());
		}
		// The top clamp runs last, so content shorter than the view stays at 0.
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
