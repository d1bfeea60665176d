/*
 * Checked exception with no members, named in the throws clause of QzoneShare.shareImage.
 */
package cn.j.hers.business.share;

class ShareException extends Exception {
}
