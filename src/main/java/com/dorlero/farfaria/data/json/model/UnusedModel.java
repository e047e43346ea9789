/*
 * Declares no members, so any instance of it carries no data.
 */
package com.dorlero.farfaria.data.json.model;

public class UnusedModel {
}
