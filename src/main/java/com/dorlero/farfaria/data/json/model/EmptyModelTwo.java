/*
 * Has no fields or methods; an instance holds no values at all.
 */
package com.dorlero.farfaria.data.json.model;

public class EmptyModelTwo {
}
