package de.pridavio.ui.screen
