/*
 * Holds one shared scroll offset pair in static fields, which are set together and zeroed by
 * reset.
 */
package cn.jalrevik.guang.utils;

/**
 * 偏移量的保存与重置
 */
public class ScrollOffset {

	public static int offsetX = 0 ;
	public static int offsetY = 0 ;

	public static void setOffset(int x ,int y){
		offsetX = x ;
		offsetY = y ;
	}
	public static void reset(){
		offsetX = 0 ;
		offsetY = 0 ;
	}
}
