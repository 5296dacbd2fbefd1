package detector

/** Dynamic: the model takes the input at its own size; Fixed: the input is resized to the model's size. */
enum class DetectorMode {
    Dynamic,
    Fixed
}
