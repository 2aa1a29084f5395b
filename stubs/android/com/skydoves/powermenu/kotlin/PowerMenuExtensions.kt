// Replacement for PowerMenu's Kotlin delegate (com.skydoves.powermenu.kotlin): the menu made by the factory class, on first use.
package com.skydoves.powermenu.kotlin

import androidx.activity.ComponentActivity
import com.skydoves.powermenu.PowerMenu
import kotlin.reflect.KClass

fun <T : PowerMenu.Factory> ComponentActivity.powerMenu(factory: KClass<T>): Lazy<PowerMenu> =
    lazy(LazyThreadSafetyMode.NONE) { factory.java.getDeclaredConstructor().newInstance().create(this, this) }
