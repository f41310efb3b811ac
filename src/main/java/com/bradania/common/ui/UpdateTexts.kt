package com.bradania.common.ui

/** UI-facing caption bundle (platform/localization inputs). Body texts for hard/soft notices + action/dismiss labels. */
class UpdateTexts(val requiredTitle: String, val requiredBody: String, val availableTitle: String, val availableBody: (String) -> String, val action: String, val later: String, val languageTag: String)
