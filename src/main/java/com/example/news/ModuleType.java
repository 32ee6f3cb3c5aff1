/*
 * Names a module; its constant name is the first folder in remote article paths.
 */
package com.example.news;

public enum ModuleType
{
    WorkoutPlus
}
