/**
 * Sheekh categories; AddSheekh stores the chosen constant's name as text.
 */
enum sheekhCategory 
{
    WEZARAH_PAID,
    WEZARAH_NON_PAID,
    DAERAH_PAID,
    DAERAH_NON_PAID
};
