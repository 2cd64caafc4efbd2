/*
 * Declares no members; ErrorDetail implements it, so all its subclasses have this type.
 */
package com.yunos.tv.media.error;

public interface IMediaErrorMsg {
}
