package rpg.basic.actor;

import module.ekernel.animation.Animation;

/**
 * 演员对象的工厂接口，用于创建不同类型的演员对象。
 */
public interface ActorFactory {
	/**
	 * 创建一个新的演员对象。
	 *
	 * @param type 演员类型
	 * @param anim 动画对象
	 * @return Actor 返回创建的演员对象
	 */
	public Actor create(int type, Animation anim);
}
