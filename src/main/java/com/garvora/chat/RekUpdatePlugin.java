package com.garvora.chat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Плагин обновлений: регистрируется MainActivity; страница пока не вызывает ни одного метода. */
@CapacitorPlugin(name = "RekUpdate")
public class RekUpdatePlugin extends Plugin {
}
