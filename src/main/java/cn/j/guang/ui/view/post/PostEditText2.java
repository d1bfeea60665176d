/*
 * Empty interface with no members; implementing it requires no methods.
 */
package cn.j.guang.ui.view.post;

public interface PostEditText2 {

}
