package fr.quaterio.app

import androidx.compose.ui.graphics.Color

/* Jeu de couleurs local : fond, surface, bord, texte, texte doux,
 * couleurs de statut (ok / alerte / erreur) et rail. */
data class Palette(
    val fond: Color,
    val surface: Color,
    val bord: Color,
    val texte: Color,
    val doux: Color,
    val ok: Color,
    val alerte: Color,
    val erreur: Color,
    val rail: Color
)
