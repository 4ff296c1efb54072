package com.galvotro.storage.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Jackson reads and writes only the public fields of an implementing class, never its getters,
 * setters or other fields.
 */
@JsonAutoDetect(
    fieldVisibility = Visibility.PUBLIC_ONLY,
    getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE,
    setterVisibility = Visibility.NONE)
public interface JsonPublicFieldsOnly {
}
